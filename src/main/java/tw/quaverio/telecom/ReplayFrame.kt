package tw.quaverio.telecom

/** 回放中的一帧遥测切片。 */
internal data class ReplayFrame(
    val capturedAtMillis: Long,
    val subscriptionId: Int?,
    val snapshot: NetworkSnapshot,
    val rrcStatus: RrcDisplayStatus,
    val isNonDataSim: Boolean,
    val snrSupported: Boolean,
)
