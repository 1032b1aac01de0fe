/*
 * Bundles everything the screen shows into one immutable value; the defaults describe start-up,
 * before the status and chipset checks finish.
 */
package tw.quaverio.telecom

/**
 * As a data class, changes are made with copy(), and equality compares every field, including the
 * nested replay state.
 */
internal data class AppUiState(
    val taiwanStatus: TaiwanStatus = TaiwanStatus.CHECKING,
    val chipset: ChipsetResult = ChipsetResult(Chipset.UNKNOWN, "正在檢查"),
    val snapshot: NetworkSnapshot? = null,
    val hasPermissions: Boolean = false,
    val simSubscriptions: List<SimSubscription> = emptyList(),
    val selectedSubscriptionId: Int? = null,
    val snrSupported: Boolean = false,
    val rrcStatus: RrcDisplayStatus = RrcDisplayStatus.UNAVAILABLE,
    val isNonDataSim: Boolean = false,
    val otherSimSnapshots: Map<Int, NetworkSnapshot> = emptyMap(),
    val replay: ReplayUiState = ReplayUiState(),
)
