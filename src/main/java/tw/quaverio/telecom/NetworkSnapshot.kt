/*
 * Immutable snapshot of the cellular state: the current network versus the SIM's home network,
 * radio technology, raw and display cell lists for WCDMA, LTE and NR, and carrier-aggregation and
 * 5G indicator flags. Two computed properties are derived from the stored fields.
 */
package tw.quaverio.telecom

/**
 * Only the parameters without defaults must be passed. Default values may refer to earlier
 * parameters such as isInService, because they are evaluated in declaration order.
 */
internal data class NetworkSnapshot(
    val radioSubscriptionId: Int? = null,
    val directModemMode: Boolean = false,
    val directModemMessage: String = "",
    val directNrCells: List<DisplayNrCell> = emptyList(),
    val carrier: Carrier,
    val plmn: String?,
    val operatorName: String?,
    // 漫遊資訊：carrier/operator 是目前網路；home 是 SIM 發卡端。
    val homeCarrier: Carrier? = null,
    val homeOperatorName: String? = null,
    val homePlmn: String? = null,
    val isDomesticRoaming: Boolean = false,
    val isInService: Boolean,
    // 服務型態：未指定時依 isInService 推得。
    val serviceAvailability: CellularServiceAvailability =
        if (isInService) CellularServiceAvailability.IN_SERVICE else CellularServiceAvailability.NO_SERVICE,
    val rat: RadioAccessTechnology = RadioAccessTechnology.UNKNOWN,
    val wcdmaNetworkType: WcdmaNetworkType? = null,
    val wcdmaCells: List<DisplayWcdmaCell> = emptyList(),
    val allWcdmaCells: List<RawWcdmaCell> = emptyList(),
    val cells: List<DisplayCell>,
    val allLteCells: List<RawLteCell>,
    val allNrCells: List<RawNrCell>,
    val isLteAdvanced: Boolean,
    val isNrNsa: Boolean,
    val isLikelyRrcIdleAfterCaRelease: Boolean = false,
    val isLikelyRrcIdleAfterWifiHandoff: Boolean = false,
    val isWifiDefaultNetwork: Boolean = false,
    val isAirplaneModeOn: Boolean = false,
    val isEnbIdentityTemporarilyInvalid: Boolean = false,
    val hasNrUpperLayerIndicator: Boolean,
    val isDcNrRestricted: Boolean,
    val has5gIndicatorContext: Boolean,
    val serviceCellBandwidthsKhz: List<Int>,
    val nrComponentBandwidthsKhz: List<Int>,
    val cachedNrPrimaryProfile: TaiwanNrProfile? = null,
    val debugReport: String,
    val isNearbyScanOnly: Boolean = false,
    val nearbyScanCells: List<NearbyScanCell> = emptyList()
) {
    // 服務小區數：計算頻寬屬於台灣有效 LTE 頻寬的服務小區；SA 網路回傳 0。
    val reportedServingComponentCount: Int
        get() {
            if (rat == RadioAccessTechnology.NR_SA) return 0
            // Each matching entry counts separately, so duplicates add up, and an empty list gives
            // 0. For example, if 20000 is in the valid set, [20000, 20000] counts as 2.
            return serviceCellBandwidthsKhz.count { it in validTaiwanLteBandwidthsKhz }
        }

    // This is recomputed on each read from the two idle flags, so copy() with a changed flag
    // updates it. It is not a constructor property, so it does not take part in equals.
    val shouldTreatCaAsReleased: Boolean
        get() = isLikelyRrcIdleAfterCaRelease || isLikelyRrcIdleAfterWifiHandoff
}
