/*
 * Turns successive network snapshots into discrete events by comparing each snapshot with the last
 * accepted one. evaluate holds the previous snapshot and the last meaningful RRC status. It clears
 * both when the subscription id changes, and it ignores in-service snapshots whose RAT has no
 * usable primary cell. A change in service state yields disconnect or connect events. Staying in
 * service checks for a RAT change and, on LTE, compares RRC state, serving cells and NR SCG.
 * compareRrcStatus reads previousRrcStatus, so it must run before evaluate overwrites that field
 * at the end.
 */
package tw.quaverio.telecom

class NetworkEventEvaluator {
    /**
     * Null until the first accepted snapshot, so the first evaluate call only records state and
     * emits nothing.
     */
    private var previousSnapshot: NetworkSnapshot? = null
    private var previousRrcStatus: RrcDisplayStatus? = null
    private var observedSubscriptionId: Int? = null

    /**
     * Clears all history, so the next evaluate call behaves like a first call.
     */
    @Synchronized
    fun reset() {
        previousSnapshot = null
        previousRrcStatus = null
        observedSubscriptionId = null
    }

    @Synchronized
    internal fun evaluate(
        current: NetworkSnapshot,
        subscriptionId: Int?,
        rrcStatus: RrcDisplayStatus? = null,
        now: Long = System.currentTimeMillis(),
    ): List<NetworkEvent> {
        // History from one subscription is never compared with another. A first call with a null
        // id matches the initial null and keeps state.
        if (observedSubscriptionId != subscriptionId) {
            observedSubscriptionId = subscriptionId
            previousSnapshot = null
            previousRrcStatus = null
        }
        // The snapshot is dropped without updating state, so the next call still compares against
        // the last accepted snapshot. Out-of-service snapshots always pass this check.
        if (current.isInService && !hasValidPrimaryForRat(current)) {
            return emptyList()
        }
        val previous = previousSnapshot
        val events = mutableListOf<NetworkEvent>()
        if (previous?.isInService == true && !current.isInService) {
            events += NetworkEvent(
                type = NetworkEventType.LTE_DISCONNECT,
                occurredAtMillis = now,
                detail = "In Service -> Out of Service",
            )
        }
        if (previous?.isInService == false && current.isInService) {
            events += NetworkEvent(
                type = NetworkEventType.LTE_CONNECT,
                occurredAtMillis = now,
            )
        }
        // An UNKNOWN RAT on either side never counts as a RAT change, and then the LTE comparison
        // runs only if the current RAT is LTE.
        if (previous?.isInService == true && current.isInService) {
            if (
                previous.rat != RadioAccessTechnology.UNKNOWN &&
                current.rat != RadioAccessTechnology.UNKNOWN &&
                previous.rat != current.rat
            ) {
                events += NetworkEvent(
                    type = NetworkEventType.RAT_CHANGE,
                    occurredAtMillis = now,
                    detail = "${eventNetworkLabel(previous)} -> ${eventNetworkLabel(current)}",
                )
            } else if (current.rat == RadioAccessTechnology.LTE) {
                val lteConnected = rrcStatus == RrcDisplayStatus.CONNECTED
                // A null previous status also counts as not connected, but compareRrcStatus needs
                // an explicit IDLE before it emits, so nothing is emitted in that case.
                val rrcConnected = previousRrcStatus != RrcDisplayStatus.CONNECTED && lteConnected
                val rrcReleased = previousRrcStatus == RrcDisplayStatus.CONNECTED && rrcStatus == RrcDisplayStatus.IDLE
                val rrcEvents = rrcStatus?.let { compareRrcStatus(it, now) }.orEmpty()
                // The RRC-connected event is placed before cell and SCG events, and the release
                // event after them, so the list reads in connection order.
                if (rrcConnected) {
                    events += rrcEvents
                }
                events += compareServingCells(
                    previous = previous,
                    current = current,
                    now = now,
                    allowCarrierAggregationEvent = rrcStatus == null || lteConnected,
                )
                // Removal is also allowed on an RRC release, so an SCG drop that comes with the
                // release is still reported.
                events += compareNrScg(
                    previous = previous,
                    current = current,
                    now = now,
                    allowAddition = rrcStatus == null || lteConnected,
                    allowRemoval = rrcStatus == null || lteConnected || rrcReleased,
                )
                if (rrcReleased) {
                    events += rrcEvents
                }
            }
        }
        previousSnapshot = current
        // UNAVAILABLE or null keeps the old value, so a reporting gap is not a transition. The
        // sequence CONNECTED, UNAVAILABLE, IDLE still yields a release on the third call.
        previousRrcStatus =
            when {
                !current.isInService || current.rat == RadioAccessTechnology.NR_SA -> null
                rrcStatus == RrcDisplayStatus.UNAVAILABLE -> previousRrcStatus
                rrcStatus == null -> previousRrcStatus
                else -> rrcStatus
            }
        return events
    }

    private fun compareNrScg(
        previous: NetworkSnapshot,
        current: NetworkSnapshot,
        now: Long,
        allowAddition: Boolean,
        allowRemoval: Boolean,
    ): List<NetworkEvent> {
        // When no positive NR-ARFCN is found, the detail is an empty string.
        if (allowAddition && !previous.isNrNsa && current.isNrNsa) {
            val arfcn = nrScgArfcn(current)
            val detail =
                arfcn?.let { "Add-> $it" }
                    ?: ""
            return listOf(
                NetworkEvent(
                    type = NetworkEventType.NR_SCG_ADDITION,
                    occurredAtMillis = now,
                    detail = detail,
                ),
            )
        }
        if (allowRemoval && previous.isNrNsa && !current.isNrNsa) {
            return listOf(
                NetworkEvent(
                    type = NetworkEventType.NR_SCG_REMOVAL,
                    occurredAtMillis = now,
                ),
            )
        }
        return emptyList()
    }

    private fun compareRrcStatus(current: RrcDisplayStatus, now: Long): List<NetworkEvent> {
        // Only IDLE to CONNECTED and CONNECTED to IDLE produce events, and previousRrcStatus must
        // still hold the prior call's value here.
        if (previousRrcStatus == RrcDisplayStatus.IDLE && current == RrcDisplayStatus.CONNECTED) {
            return listOf(
                NetworkEvent(
                    type = NetworkEventType.LTE_RRC_CONNECTED,
                    occurredAtMillis = now,
                ),
            )
        }
        if (previousRrcStatus == RrcDisplayStatus.CONNECTED && current == RrcDisplayStatus.IDLE) {
            return listOf(
                NetworkEvent(
                    type = NetworkEventType.LTE_RRC_RELEASED,
                    occurredAtMillis = now,
                ),
            )
        }
        return emptyList()
    }

    private fun compareServingCells(
        previous: NetworkSnapshot,
        current: NetworkSnapshot,
        now: Long,
        allowCarrierAggregationEvent: Boolean,
    ): List<NetworkEvent> {
        // If either side lacks a primary cell, or the current one resolves to no station, nothing
        // is returned, not even a TAU event.
        val previousPrimary = previous.cells.firstOrNull { it.role == CellRole.PRIMARY } ?: return emptyList()
        val currentPrimary = current.cells.firstOrNull { it.role == CellRole.PRIMARY } ?: return emptyList()
        val previousCell = previousPrimary.raw
        val currentCell = currentPrimary.raw
        val currentStation = primaryStation(current) ?: return emptyList()
        // A changed cell with a timing advance counts as a handover; without one it is an idle-mode reselection.
        val primaryEvent =
            if (
                (
                    previousCell.eci == currentCell.eci &&
                        previousCell.earfcn == currentCell.earfcn &&
                        previousCell.pci == currentCell.pci
                    ) ||
                currentStation.timingAdvance != null
            ) {
                // eNB is checked first, then EARFCN, then PCI. For ECI 25601 to 25602, both divide
                // to eNB 100, so an EARFCN or PCI difference decides the event. An unchanged cell
                // falls to null.
                when {
                    // ECI / 256 is the eNB id.
                    previousCell.eci / 256 != currentCell.eci / 256 ->
                        NetworkEvent(
                            type = NetworkEventType.LTE_INTER_CELL_HANDOVER,
                            occurredAtMillis = now,
                            detail = "eNB ${previousCell.eci / 256} -> ${currentStation.enb}",
                        )
                    previousCell.earfcn != currentCell.earfcn ->
                        NetworkEvent(
                            type = NetworkEventType.LTE_INTRA_FREQUENCY_HANDOVER,
                            occurredAtMillis = now,
                            detail = "EARFCN ${previousCell.earfcn} -> ${currentCell.earfcn}",
                        )
                    previousCell.pci != currentCell.pci ->
                        NetworkEvent(
                            type = NetworkEventType.LTE_INTRA_CELL_HANDOVER,
                            occurredAtMillis = now,
                            detail = "PCI ${previousCell.pci} -> ${currentCell.pci}",
                        )
                    else -> null
                }
            } else {
                NetworkEvent(
                    type = NetworkEventType.LTE_CELL_RESELECTION,
                    occurredAtMillis = now,
                    detail = "eNB ${currentStation.enb}; EARFCN ${currentCell.earfcn}; PCI ${currentCell.pci}",
                )
            }
        val result = mutableListOf<NetworkEvent>()
        if (primaryEvent != null) {
            result += primaryEvent
        }
        // This check is independent of the primary event and of the carrier-aggregation gate.
        if (previousCell.tac != currentCell.tac) {
            result += NetworkEvent(
                type = NetworkEventType.LTE_TAU,
                occurredAtMillis = now,
                detail = "TAC ${previousCell.tac} -> ${currentCell.tac}",
            )
        }
        // The event fires only on the step from no aggregation to some aggregation, not when
        // component counts change while aggregation stays active.
        if (allowCarrierAggregationEvent && !hasCarrierAggregation(previous) && hasCarrierAggregation(current)) {
            result += NetworkEvent(
                type = NetworkEventType.LTE_CA_ADD,
                occurredAtMillis = now,
                detail = caDetail(current),
            )
        }
        return result
    }

    private fun primaryStation(snapshot: NetworkSnapshot): StationInfo? {
        val primary = snapshot.cells.firstOrNull { it.role == CellRole.PRIMARY }
        // Callers treat null as no usable primary cell.
        return StationResolver.from(primary, snapshot.carrier)
    }

    /**
     * NR_SA passes whenever the snapshot is in service. UNKNOWN always fails, so an in-service
     * snapshot with an unknown RAT is never accepted.
     */
    private fun hasValidPrimaryForRat(snapshot: NetworkSnapshot): Boolean =
        when (snapshot.rat) {
            RadioAccessTechnology.LTE -> primaryStation(snapshot) != null
            RadioAccessTechnology.NR_SA -> snapshot.isInService
            RadioAccessTechnology.WCDMA ->
                WcdmaStationInfo.from(snapshot.wcdmaCells.firstOrNull { it.role == WcdmaCellRole.ACTIVE }) != null
            RadioAccessTechnology.UNKNOWN -> false
        }

    private fun eventNetworkLabel(snapshot: NetworkSnapshot): String =
        if (snapshot.rat == RadioAccessTechnology.LTE && snapshot.isNrNsa) "4G+5G NSA" else snapshot.rat.eventLabel

    /**
     * Any one of the three signals is enough.
     */
    private fun hasCarrierAggregation(snapshot: NetworkSnapshot): Boolean =
        snapshot.isLteAdvanced ||
            snapshot.reportedServingComponentCount > 1 ||
            snapshot.cells.any { it.role in SECONDARY_SERVING_ROLES }

    private fun caDetail(snapshot: NetworkSnapshot): String {
        // The larger of the listed serving cells and the reported count is used. A primary plus
        // two secondaries with a reported count of 2 gives "LTE-A 3CA".
        val count = maxOf(
            snapshot.cells.count { it.role in SERVING_ROLES },
            snapshot.reportedServingComponentCount,
        )
        return if (count > 1) "LTE-A ${count}CA" else "LTE-A CA"
    }

    private fun nrScgArfcn(snapshot: NetworkSnapshot): Int? {
        // The first registered cell, or one with connectionStatus 1 or 2, is preferred. If its
        // value is not positive, the first NR cell in the list is tried instead. Non-positive
        // values count as absent.
        return snapshot.allNrCells
            .firstOrNull { cell -> cell.isRegistered || cell.connectionStatus in setOf(1, 2) }
            ?.nrarfcn
            ?.takeIf { it > 0 }
            ?: snapshot.allNrCells.firstOrNull()?.nrarfcn?.takeIf { it > 0 }
    }

    private companion object {
        private val SECONDARY_SERVING_ROLES = setOf(
            CellRole.SECONDARY_1,
            CellRole.SECONDARY_2,
            CellRole.SECONDARY_3,
            CellRole.SECONDARY_4,
        )
        /**
         * This set adds the primary role to the secondaries for counting carrier components.
         */
        private val SERVING_ROLES = SECONDARY_SERVING_ROLES + CellRole.PRIMARY
    }
}
