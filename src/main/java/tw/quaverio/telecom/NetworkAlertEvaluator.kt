package tw.quaverio.telecom

/**
 * Turns live snapshots into station alerts, one kind per alert switch in AppSettings.
 *
 * An alert fires on the change into its condition: a condition that still holds on the next
 * snapshot stays silent until it ends and comes back. Each condition is identified by its alert
 * key, so moving to another nearby eNB counts as a new condition. Nearby alerts also go through
 * NearbyAlertThrottle, which is process-wide, so the service and the view model do not repeat the
 * same eNB within its cooldown.
 */
internal class NetworkAlertEvaluator {
    /**
     * Alert keys whose condition held on the last snapshot.
     */
    private var activeKeys: Set<String> = emptySet()

    /**
     * Forgets the baseline: the next snapshot alerts for every condition that holds.
     */
    @Synchronized
    fun reset() {
        activeKeys = emptySet()
    }

    /**
     * Takes the snapshot as the baseline without alerting, so conditions that already hold stay
     * silent.
     */
    @Synchronized
    fun prime(snapshot: NetworkSnapshot, settings: AppSettings) {
        activeKeys = candidates(snapshot, settings).mapTo(HashSet()) { it.alert.key }
    }

    @Synchronized
    fun evaluate(snapshot: NetworkSnapshot, settings: AppSettings): List<NetworkAlert> {
        val current = candidates(snapshot, settings)
        val previous = activeKeys
        activeKeys = current.mapTo(HashSet()) { it.alert.key }
        return current
            .filter { candidate -> candidate.alert.key !in previous }
            .filter { candidate ->
                // The throttle records the eNB only when it lets the alert through.
                candidate.throttledEnb == null ||
                    NearbyAlertThrottle.shouldNotify(candidate.throttledEnb, candidate.strongestRsrp)
            }
            .map { it.alert }
    }

    private class Candidate(
        val alert: NetworkAlert,
        val throttledEnb: Long? = null,
        val strongestRsrp: Int = Int.MIN_VALUE,
    )

    /**
     * Every alert whose condition holds on this snapshot with the current switches.
     */
    private fun candidates(snapshot: NetworkSnapshot, settings: AppSettings): List<Candidate> {
        val carrier = snapshot.carrier
        val primary = snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY }
        // TA here is already calibrated and null when invalid.
        val station = StationResolver.from(primary, carrier)
        val primaryRsrp = primary?.rsrpDisplay?.toIntOrNull()
        val band = primary?.bandDisplay?.removeSuffix("*")
        val bandText = band?.removePrefix("B")?.toIntOrNull()?.let { "Band $it" }
        val stationKey = station?.let { "${snapshot.plmn}:${it.enb}" }
        return buildList {
            if (settings.notifyNearbyStation && station != null) {
                val maximumTa = settings.nearbyMaximumTimingAdvance()
                val minimumRsrp = settings.nearbySignalThresholdFor(band)
                val ta = station.timingAdvance
                // A null limit is not applied, but at least one limit must be.
                val isNearby = (maximumTa != null || minimumRsrp != null) &&
                    (maximumTa == null || (ta != null && ta <= maximumTa)) &&
                    (minimumRsrp == null || (primaryRsrp != null && primaryRsrp >= minimumRsrp))
                if (isNearby) {
                    val strongestRsrp = snapshot.cells
                        .filter { it.raw.eci / 256 == station.enb }
                        .mapNotNull { it.rsrpDisplay.toIntOrNull() }
                        .maxOrNull() ?: Int.MIN_VALUE
                    add(
                        Candidate(
                            NetworkAlert(
                                key = "nearby:$stationKey",
                                kind = NetworkAlertKind.NEARBY_STATION,
                                title = "附近基地台提醒",
                                message = "${carrier.displayName} eNB ${station.enb} 就在附近：" +
                                    listOfNotNull(
                                        bandText,
                                        ta?.let(::taText),
                                        primaryRsrp?.let { "RSRP $it dBm" },
                                    ).joinToString("，"),
                            ),
                            throttledEnb = station.enb,
                            strongestRsrp = strongestRsrp,
                        )
                    )
                }
            }
            if (
                settings.notifySpecialStation && station != null &&
                StationSpecialRules.unusualEnbDigitIndexes(carrier, station.enb).isNotEmpty()
            ) {
                add(
                    Candidate(
                        NetworkAlert(
                            key = "special:$stationKey",
                            kind = NetworkAlertKind.SPECIAL_STATION,
                            title = "特殊站台提醒",
                            message = "已連上編號特殊的${carrier.displayName}站台 eNB ${station.enb}" +
                                (bandText?.let { "（$it）" } ?: ""),
                        )
                    )
                )
            }
            val specifiedEnb = settings.specifiedStationEnb
            if (settings.notifySpecifiedStation && specifiedEnb != null && station?.enb == specifiedEnb) {
                add(
                    Candidate(
                        NetworkAlert(
                            key = "specified:$stationKey",
                            kind = NetworkAlertKind.SPECIFIED_STATION,
                            title = "指定站台提醒",
                            message = "已連上指定站台 eNB ${station.enb}（${carrier.displayName}）",
                        )
                    )
                )
            }
            val earfcn = primary?.raw?.earfcn?.takeIf { it >= 0 }
            // The band tables are Taiwan's, so only Taiwan networks are compared with them.
            if (
                settings.notifyUnexpectedSignal && earfcn != null && carrier.isTaiwanNetwork() &&
                TaiwanBands.isUnexpectedForAlert(earfcn)
            ) {
                add(
                    Candidate(
                        NetworkAlert(
                            key = "unexpected:${snapshot.plmn}:$earfcn",
                            kind = NetworkAlertKind.UNEXPECTED_SIGNAL,
                            title = "非預期訊號提醒",
                            message = "${carrier.displayName}主要訊號使用非預期頻點：" +
                                listOfNotNull(
                                    bandText,
                                    "EARFCN $earfcn",
                                    station?.let { "eNB ${it.enb}" },
                                ).joinToString("，"),
                        )
                    )
                )
            }
            val ta = station?.timingAdvance
            if (
                settings.notifyDistantStation && ta != null && ta >= settings.distantStationTaThreshold &&
                // GPS only counts while map tracking runs, as that is when its signal is watched.
                !snapshot.isDistantStationExempt(considerGpsSignal = settings.mapLocationTrackingEnabled)
            ) {
                add(
                    Candidate(
                        NetworkAlert(
                            key = "distant:$stationKey",
                            kind = NetworkAlertKind.DISTANT_STATION,
                            title = "較遠站台提醒",
                            message = "${carrier.displayName} eNB ${station.enb} 距離較遠：" +
                                listOfNotNull(bandText, taText(ta)).joinToString("，"),
                        )
                    )
                )
            }
            if (settings.notifyNrSaConnection && snapshot.rat == RadioAccessTechnology.NR_SA) {
                val gnb = NrSaIdentity.from(
                    snapshot.nrSaPrimaryCell(),
                    carrier,
                    settings.nrGnbCellLength,
                )?.station?.enb
                add(
                    Candidate(
                        NetworkAlert(
                            key = "nr_sa:${snapshot.plmn}",
                            kind = NetworkAlertKind.NR_SA_CONNECTION,
                            title = "5G SA 連線提醒",
                            message = "已連上${carrier.displayName} 5G SA 網路" + (gnb?.let { "，gNB $it" } ?: ""),
                        )
                    )
                )
            }
        }
    }

    /**
     * Example: TA 5 gives "TA 5（約 0.4 公里）".
     */
    private fun taText(ta: Int): String = "TA $ta（約 ${formatTaDistanceKilometers(ta)} 公里）"
}
