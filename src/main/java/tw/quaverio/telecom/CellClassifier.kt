/*
 * Assigns each measured LTE cell a display role (primary, secondaries S1 to S4, or neighbour) and
 * can add synthetic inferred components, so at most five components show at once. classify picks
 * one path. Non-Taiwan networks use the modem's serving status alone. Taiwan networks with
 * reported service-cell bandwidths match measured cells to those bandwidths through a series of
 * PCI-pattern passes. With CA display evidence and no usable bandwidths, one cell per EARFCN is
 * taken from same-station or partial-identity evidence. Otherwise the modem's own serving roles
 * are used. The Taiwan paths may then add inferred components from carrier EARFCN lists and stored
 * stations. They finish with orderSecondariesByBandwidth followed by enforceUniqueServingEarfcn,
 * which renumbers secondaries contiguously.
 */
package tw.quaverio.telecom

import android.telephony.CellInfo

/**
 * Holds only read-only lookup tables, so each call's result depends only on its arguments and on
 * the lookups in TaiwanBands, StationResolver, LteStationIdentity and EndcCombinationRules.
 */
object CellClassifier {
    /**
     * EARFCNs accepted as CA carriers by hasPartialIdentityCaEvidence. Both the primary's and the
     * candidate's EARFCN must be in the carrier's set. A carrier without an entry gets an empty
     * set, and partial-identity evidence then never holds for it.
     */
    private val knownCaEarfcnByCarrier: Map<Carrier, Set<Int>> = mapOf(
        Carrier.TWM to setOf(250, 375, 1275, 2850, 3525, 9560),
        Carrier.FET to setOf(75, 1550, 3250, 9310, 9435, 37900, 38098, 40540, 40738),
        Carrier.CHT to setOf(500, 525, 1400, 1750, 3050, 3400, 3650, 3750),
        Carrier.TSTAR to setOf(250, 375, 1275, 2850, 3525, 9560)
    )

    /**
     * Used only when exactly four bandwidths are reported and the primary is not TDD. A
     * combination is usable only if it already contains every selected EARFCN. CHT and TSTAR have
     * no entry here, so that step adds nothing for them.
     */
    private val knownFourCaCombinations: Map<Carrier, List<Set<Int>>> = mapOf(
        Carrier.TWM to listOf(setOf(250, 1275, 2850, 9560), setOf(250, 1275, 2850, 3525)),
        Carrier.FET to listOf(
            setOf(75, 1550, 3250, 9310),
            setOf(75, 1550, 40540, 40738),
            setOf(75, 37900, 1550, 9310)
        )
    )

    // Paired FET TDD EARFCNs: each one's CA peer on the same station.
    private val fetTddCaPeerEarfcn: Map<Int, Int> = mapOf(
        37900 to 38098,
        38098 to 37900,
        40540 to 40738,
        40738 to 40540
    )

    /**
     * Returns one DisplayCell per input cell, in the candidate sort order, plus any synthetic
     * inferred components. An inferred component replaces any neighbour entry measured on the same
     * EARFCN. The input order does not matter because every path sorts the cells first.
     * registeredPlmn is read only on the non-Taiwan path.
     */
    fun classify(
        carrier: Carrier,
        input: List<RawLteCell>,
        registeredPlmn: String? = null,
        serviceCellBandwidthsKhz: List<Int> = emptyList(),
        historicalStations: List<StoredStation> = emptyList(),
        hasCaDisplayEvidence: Boolean = false,
        isEndcActive: Boolean = false,
        activeNrArfcns: Set<Int> = emptySet()
    ): List<DisplayCell> {
        // On a non-Taiwan network no band table is consulted, and the cells keep band = null.
        if (!carrier.isTaiwanNetwork()) {
            return classifyMeasuredForeignCells(input, registeredPlmn, historicalStations, hasCaDisplayEvidence, isEndcActive)
        }

        // Sort order: registered or primary-serving cells first, then secondary-serving cells,
        // then stronger RSRP (a null RSRP sorts last through Int.MIN_VALUE), then lower PCI. Every
        // later firstOrNull and the final output order depend on this order.
        val candidates = input.sortedWith(
            compareByDescending<RawLteCell> { it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING }
                .thenByDescending { it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING }
                .thenByDescending { it.rsrp ?: Int.MIN_VALUE }
                .thenBy { it.pci }
        )
        // The primary must be registered or primary-serving and lie on a band the carrier's table
        // knows. A primary on an unknown EARFCN leaves dataCell null, which disables both the
        // bandwidth-matching and the evidence paths.
        val dataCell = candidates.firstOrNull {
            (it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING) &&
                TaiwanBands.find(carrier, it.earfcn) != null
        }
        val primaryBand = dataCell?.let { TaiwanBands.find(carrier, it.earfcn) }
        // A TDD primary limits every secondary chosen below to TDD bands. If there is no dataCell,
        // this is false.
        val primaryIsTdd = primaryBand?.isTdd == true

        // While EN-DC is active the reported bandwidths are ignored, so the matching path below is
        // skipped.
        val hardwareBandwidths = if (isEndcActive) {
            mutableListOf()
        } else {
            // The list keeps duplicates, and each entry stands for one component. For example,
            // reported [20000, 20000, 15000] with a 20000 kHz primary becomes [20000, 15000] after
            // the remove below, because MutableList.remove drops only the first occurrence.
            serviceCellBandwidthsKhz
                .filter { it in validTaiwanLteBandwidthsKhz }
                .toMutableList()
        }
        // Uses the cell's own reported bandwidth when that value is valid, and otherwise the band
        // table's bandwidth for its EARFCN.
        val primaryBandwidth = dataCell?.let { componentBandwidthKhz(it, carrier) }
        // The primary consumes one bandwidth entry. If its bandwidth is not in the list, nothing
        // is removed and every entry stays available to secondaries.
        if (primaryBandwidth != null) hardwareBandwidths.remove(primaryBandwidth)

        // Matching runs only when a primary exists and at least one bandwidth is left for a
        // secondary. Otherwise control falls through to the evidence path.
        if (dataCell != null && hardwareBandwidths.isNotEmpty()) {
            val matchedCells = mutableListOf<RawLteCell>()
            // Seeded with the primary's EARFCN, so no secondary can share it and each matched
            // secondary gets a distinct EARFCN.
            val usedEarfcns = mutableSetOf(dataCell.earfcn)

            // Repeatedly takes the best remaining candidate that passes both the shared filters
            // and the given predicate. Each pick consumes one bandwidth entry and one EARFCN. The
            // loop stops at four secondaries or when nothing qualifies. Because the passes below
            // share matchedCells, hardwareBandwidths and usedEarfcns, earlier predicates claim
            // bandwidths first, and a cell's match order becomes its S1 to S4 number.
            fun selectMatching(predicate: (RawLteCell) -> Boolean) {
                while (matchedCells.size < 4) {
                    val matched = candidates
                        .asSequence()
                        .filter { it !== dataCell && it.earfcn !in usedEarfcns }
                        .filter { TaiwanBands.find(carrier, it.earfcn) != null }
                        .filter { !primaryIsTdd || TaiwanBands.find(carrier, it.earfcn)?.isTdd == true }
                        .filter {
                            // A candidate must either be reported by the modem as a secondary, or
                            // be an EARFCN that EndcCombinationRules allows to be inferred
                            // alongside the active NR ARFCNs.
                            it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING ||
                                EndcCombinationRules.allowsLteInference(carrier, it.earfcn, activeNrArfcns)
                        }
                        .filter(predicate)
                        .filter {
                            // This is the step that ties each secondary to one still-unclaimed
                            // reported bandwidth.
                            componentBandwidthKhz(it, carrier) in hardwareBandwidths
                        }
                        .sortedWith(
                            compareByDescending<RawLteCell> { it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING }
                                .thenByDescending { it.rsrp ?: Int.MIN_VALUE }
                                .thenBy { it.earfcn }
                        )
                        .firstOrNull() ?: break
                    // The filter above already matched this value against the list, so it is
                    // non-null here.
                    val bandwidth = componentBandwidthKhz(matched, carrier) ?: break
                    hardwareBandwidths.remove(bandwidth)
                    usedEarfcns += matched.earfcn
                    matchedCells += matched
                }
            }

            // First pass: cells with the same non-negative PCI as the primary.
            selectMatching { it.pci >= 0 && it.pci == dataCell.pci }

            val dataPci = dataCell.pci.takeIf { it >= 0 }
            // The CHT PCI passes apply only when the primary's TAC, written in decimal, starts
            // with "1". For example, TAC 12345 qualifies and TAC 23456 does not.
            val usesChtPciPatterns = carrier == Carrier.CHT && dataCell.tac.toString().startsWith("1")
            val dataPciMod3 = dataCell.pci.takeIf { it >= 0 }?.rem(3)
            // Offsets -8, +8 and +16 from the primary PCI, kept within 0..503. PCI 100 gives {92,
            // 108, 116}, and PCI 5 gives {13, 21}.
            val chtOffsetPciSet = dataCell.pci.takeIf { it >= 0 }
                ?.let {
                    listOf(it - 8, it + 8, it + 16)
                        .filter { pci -> pci in 0..503 }
                        .toSet()
                }
                .orEmpty()
            if (usesChtPciPatterns && dataPciMod3 != null) {
                // A candidate's PCI must also fall in a different mod-3 group from the primary's.
                // For primary PCI 100 (mod 3 = 1), all of 92 (mod 2), 108 (mod 0) and 116 (mod 2)
                // qualify.
                selectMatching { it.pci in chtOffsetPciSet && it.pci % 3 != dataPciMod3 }
            }
            if (usesChtPciPatterns && dataPciMod3 != null && hardwareBandwidths.isNotEmpty()) {
                // CHT: also try the PCI 16 below the primary in another PCI%3 group.
                val chtShiftedBelow = dataCell.pci.takeIf { it >= 0 }?.minus(16)
                    ?.takeIf { it in 0..503 }
                // For primary PCI 100 this looks for PCI 84 (84 % 3 = 0, which differs from 1).
                // For PCI 10 the shifted value -6 is out of range, so the predicate always fails.
                selectMatching { chtShiftedBelow != null && it.pci == chtShiftedBelow && it.pci % 3 != dataPciMod3 }
            }

            if (hardwareBandwidths.isNotEmpty()) {
                // Start of the primary's PCI triple: PCI 100 gives 99, so the pass accepts
                // 99..101. A null dataPci makes the predicate reject every cell.
                val dataPciGroupStart = dataPci?.let { it - it % 3 }
                selectMatching(
                    predicate = { dataPciGroupStart != null && it.pci in dataPciGroupStart..dataPciGroupStart + 2 }
                )
            }

            if (hardwareBandwidths.isNotEmpty()) {
                // The two PCIs just below the primary, kept within 0..503. PCI 100 gives {98, 99},
                // PCI 1 gives {0}, and PCI 0 gives an empty set, so nothing matches.
                val adjacentLowerPciSet = dataPci
                    ?.let { pci -> listOf(pci - 2, pci - 1).filter { it in 0..503 }.toSet() }
                    .orEmpty()
                selectMatching(
                    predicate = { it.pci in adjacentLowerPciSet }
                )
            }

            // The primary keeps PRIMARY. A matched cell's position in matchedCells maps to S1 to
            // S4. Unmatched cells get index -1, which toSecondaryRole turns into NEIGHBOR.
            val classifiedCells = candidates.map { cell ->
                val role = when {
                    cell === dataCell -> CellRole.PRIMARY
                    else -> toSecondaryRole(matchedCells.indexOfFirst { it === cell })
                }
                DisplayCell(cell, role, TaiwanBands.find(carrier, cell.earfcn))
            }.let { classified ->
                withInferredSecondaries(
                    classified,
                    carrier,
                    dataCell,
                    serviceCellBandwidthsKhz,
                    historicalStations,
                    activeNrArfcns
                )
            }
            // Reorders the secondaries by the reported bandwidth list first, then demotes
            // duplicate EARFCNs and renumbers.
            return enforceUniqueServingEarfcn(
                orderSecondariesByBandwidth(classifiedCells, carrier, serviceCellBandwidthsKhz, dataCell)
            )
        }

        // Without usable hardware bandwidths, infer secondaries from same-station or
        // partial-identity evidence around the primary.
        if (dataCell != null && hasCaDisplayEvidence && (isEndcActive || hardwareBandwidths.isEmpty())) {
            // Evidence inference needs a primary with a valid station identity and a PCI in
            // 0..503. Otherwise classification falls back to the modem's own roles below.
            val dataPci = dataCell.pci
            if (LteStationIdentity.isValid(dataCell) &&
                dataPci in 0..503
            ) {
                // ECI divided by 256 is the eNB part that stored stations and other cells are
                // compared with. For example, ECI 2560003 gives eNB 10000.
                val primaryEnb = dataCell.eci / 256
                // PCI 100 gives group start 99, the triple 99..101.
                val primaryPciGroupStart = dataCell.pci - dataCell.pci % 3
                // A timing advance that is null or outside 0..1281 becomes null, and
                // hasPartialIdentityCaEvidence then rejects every candidate.
                val primaryTa = dataCell.timingAdvance?.takeIf { it in 0..1281 }
                // A candidate needs a different EARFCN from the primary and a known band. It must
                // be either a modem-reported secondary, or a non-secondary with a verified same
                // station and a PCI in the primary's triple, or a non-secondary with
                // partial-identity CA evidence. Its RSRP must lie in -140..-44, and a null RSRP
                // fails this range check. The cells are then grouped by EARFCN, the best of each
                // group is kept, and the results are sorted by ascending EARFCN with the first
                // four taken.
                val candidatesPerEarfcn = input
                    .asSequence()
                    .filter { cell ->
                        cell !== dataCell &&
                            cell.earfcn != dataCell.earfcn &&
                            TaiwanBands.find(carrier, cell.earfcn) != null &&
                            (
                                (cell.connectionStatus != CellInfo.CONNECTION_SECONDARY_SERVING &&
                                    ((hasVerifiedSameStation(dataCell, primaryEnb, cell) &&
                                    cell.pci in primaryPciGroupStart..primaryPciGroupStart + 2) ||
                                    hasPartialIdentityCaEvidence(
                                        carrier,
                                        dataCell,
                                        activeNrArfcns,
                                        primaryTa,
                                        primaryPciGroupStart,
                                        historicalStations,
                                        primaryEnb,
                                        cell
                                    ))) ||
                                    cell.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING
                            ) &&
                            cell.rsrp in -140..-44 &&
                            (!primaryIsTdd || TaiwanBands.find(carrier, cell.earfcn)?.isTdd == true)
                    }
                    .groupBy { it.earfcn }
                    .values
                    .map { sameEarfcnCells ->
                        sameEarfcnCells.maxWithOrNull(
                            compareBy<RawLteCell> { cell ->
                                when {
                                    // Rank 3 means the same PCI plus a verified identical TAC and
                                    // eNB. Rank 2 means the same PCI only. Rank 1 means the same
                                    // PCI triple. Ties go to a modem-reported secondary, then
                                    // stronger RSRP, then the lower PCI (through -pci). Each group
                                    // holds at least one cell, so maxWithOrNull returns a value
                                    // here.
                                    cell.pci == dataCell.pci && LteStationIdentity.isValid(cell) &&
                                        LteStationIdentity.isValid(dataCell) &&
                                        cell.tac == dataCell.tac &&
                                        cell.eci / 256 == dataCell.eci / 256 -> 3
                                    cell.pci == dataCell.pci -> 2
                                    // For non-negative PCIs, integer division by 3 picks the same
                                    // triple as primaryPciGroupStart.
                                    cell.pci >= 0 && cell.pci / 3 == dataCell.pci / 3 -> 1
                                    else -> 0
                                }
                            }
                                .thenBy { it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING }
                                .thenBy { it.rsrp ?: Int.MIN_VALUE }
                                .thenBy { -it.pci }
                        )!!
                    }
                    .sortedBy { it.earfcn }
                    .take(4)
                    .toList()

                // With no candidate, control falls through to the fallback path.
                if (candidatesPerEarfcn.isNotEmpty()) {
                    // Secondaries are numbered in ascending EARFCN order. Every one of them is
                    // flagged isNsaPromotedSecondary, including those the modem reported itself,
                    // and that flag switches orderSecondariesByBandwidth to its
                    // serving-confirmed-first ordering.
                    val classified = candidates.map { cell ->
                        val secondaryIndex = candidatesPerEarfcn.indexOfFirst { it === cell }
                        when {
                            cell === dataCell -> DisplayCell(
                                cell,
                                CellRole.PRIMARY,
                                TaiwanBands.find(carrier, cell.earfcn)
                            )
                            secondaryIndex >= 0 -> DisplayCell(
                                cell,
                                toSecondaryRole(secondaryIndex),
                                TaiwanBands.find(carrier, cell.earfcn),
                                isNsaPromotedSecondary = true
                            )
                            else -> DisplayCell(cell, CellRole.NEIGHBOR, TaiwanBands.find(carrier, cell.earfcn))
                        }
                    }
                    // Under EN-DC the stored-station completion to five CHT components is skipped.
                    val historyCompletedClassified = if (isEndcActive) classified
                        else withHistoricalChtFiveCaS4(
                            classified,
                            carrier,
                            dataCell,
                            historicalStations,
                            activeNrArfcns
                        )
                    // Under EN-DC an empty bandwidth list is passed, so the order comes only from
                    // the serving-confirmed and role sort.
                    return enforceUniqueServingEarfcn(
                        orderSecondariesByBandwidth(
                            historyCompletedClassified,
                            carrier,
                            if (isEndcActive) emptyList() else serviceCellBandwidthsKhz,
                            dataCell
                        )
                    )
                }
            }
        }

        // Fallback path: roles come from the modem's serving status, limited to five distinct
        // EARFCNs on known bands.
        val activeEarfcns = mutableSetOf<Int>()
        // Counts every accepted active component, the primary included. Its value at acceptance
        // picks the role.
        var secondaryCount = 0
        val classified = candidates.map { cell ->
            val band = TaiwanBands.find(carrier, cell.earfcn)
            val role = when {
                // Every registered or primary-serving cell starts as PRIMARY, but the counter
                // below reassigns roles. The first accepted active cell in sort order becomes
                // PRIMARY whatever its reported status.
                cell.isRegistered || cell.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING -> CellRole.PRIMARY
                cell.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING -> CellRole.SECONDARY_1
                else -> CellRole.NEIGHBOR
            }
            // Rejects only a modem-reported secondary that sits on a non-TDD or unknown band while
            // the primary is TDD.
            val fitsTddPrimary = !(role == CellRole.SECONDARY_1 && primaryIsTdd &&
                (band == null || !band.isTdd)
            )
            // A cell becomes active only if it is non-neighbour, on a known band, fits the TDD
            // rule, has an EARFCN not already taken, and fewer than five cells have been accepted.
            // A duplicate EARFCN becomes NEIGHBOR.
            val finalRole = if (
                role != CellRole.NEIGHBOR && band != null && fitsTddPrimary &&
                cell.earfcn !in activeEarfcns &&
                secondaryCount < 5
            ) {
                activeEarfcns += cell.earfcn
                // For example, the sorted cells [primary 1400, secondary 3050, secondary 3050,
                // secondary 9560] become PRIMARY, S1, NEIGHBOR, S2.
                val assignedRole = when (secondaryCount) {
                    0 -> CellRole.PRIMARY
                    1 -> CellRole.SECONDARY_1
                    2 -> CellRole.SECONDARY_2
                    3 -> CellRole.SECONDARY_3
                    else -> CellRole.SECONDARY_4
                }
                secondaryCount += 1
                assignedRole
            } else CellRole.NEIGHBOR

            DisplayCell(cell, finalRole, band)
        }

        // This is null when no active cell lies on a known band. Then only deduplication runs.
        val fallbackPrimary = classified.firstOrNull { it.role == CellRole.PRIMARY }
        return if (fallbackPrimary != null) {
            // Supplement the reported components with inferred secondaries unless EN-DC is active.
            val evidenceAugmented = if (isEndcActive) classified else withInferredSecondaries(
                classified,
                carrier,
                fallbackPrimary.raw,
                serviceCellBandwidthsKhz,
                historicalStations,
                activeNrArfcns
            )
            // The primary passed in is the fallback primary's raw cell, so the primary bandwidth
            // removed during ordering is that cell's own.
            enforceUniqueServingEarfcn(
                orderSecondariesByBandwidth(
                    evidenceAugmented,
                    carrier,
                    if (isEndcActive) emptyList() else serviceCellBandwidthsKhz,
                    fallbackPrimary.raw
                )
            )
        } else enforceUniqueServingEarfcn(classified)
    }

    /**
     * Same station means a valid identity on the candidate, the same TAC as the primary, and the
     * same eNB part of the ECI.
     */
    private fun hasVerifiedSameStation(
        primary: RawLteCell,
        primaryEnb: Long,
        candidate: RawLteCell
    ): Boolean = LteStationIdentity.isValid(candidate) &&
        candidate.tac == primary.tac &&
        candidate.eci / 256 == primaryEnb

    // True when the stored station lists the candidate EARFCN on the primary's cell and PCI,
    // and the candidate PCI lies in the primary's PCI group.
    private fun hasHistoricalPrimaryCarrierEvidence(
        primary: RawLteCell,
        carrier: Carrier,
        primaryPciGroupStart: Int,
        historicalStations: List<StoredStation>,
        primaryEnb: Long,
        candidate: RawLteCell
    ): Boolean {
        // The cell number is computed by StationResolver from the primary's ECI and compared with
        // each stored cell's number.
        val primaryCell = StationResolver.cellFor(primary.eci, carrier)
        // Stations are matched against any of the carrier's PLMNs. One matching stored cell is
        // enough, and an empty station list gives false.
        return candidate.pci in primaryPciGroupStart..primaryPciGroupStart + 2 &&
            historicalStations
            .asSequence()
            .filter { it.plmn in carrier.plmns && it.tac == primary.tac && it.enb == primaryEnb }
            .flatMap { it.cells.asSequence() }
            .any { storedCell ->
                storedCell.cell == primaryCell &&
                    storedCell.pci == primary.pci &&
                    storedCell.bands.any { band -> band.earfcn == candidate.earfcn }
            }
    }

    // CA evidence for a candidate without a valid identity: both EARFCNs must be known CA
    // carriers and the PCI and timing advance must agree with the primary.
    private fun hasPartialIdentityCaEvidence(
        carrier: Carrier,
        primary: RawLteCell,
        activeNrArfcns: Set<Int>,
        primaryTa: Int?,
        primaryPciGroupStart: Int,
        historicalStations: List<StoredStation>,
        primaryEnb: Long,
        candidate: RawLteCell
    ): Boolean {
        // A candidate timing advance outside 0..1281 counts as unknown, and an unknown one passes
        // the check at the end.
        val candidateTa = candidate.timingAdvance?.takeIf { it in 0..1281 }
        // The carrier's EARFCN set from knownCaEarfcnByCarrier, empty when the carrier has no
        // entry.
        val knownPairs = knownCaEarfcnByCarrier[carrier].orEmpty()
        // A FET primary and candidate on EARFCNs 9310 and 9435, in either order, never count as a
        // CA pair here.
        val isFetB28Pair = carrier == Carrier.FET &&
            setOf(primary.earfcn, candidate.earfcn) == setOf(9310, 9435)
        // This applies only to candidates without a valid identity, because valid-identity cells
        // are checked by hasVerifiedSameStation instead. A candidate is accepted when its PCI
        // equals the primary's, or when a stored station lists its EARFCN on the primary's cell.
        // The primary's timing advance must also be known, and the candidate's must be missing or
        // equal to it.
        return knownPairs.isNotEmpty() &&
            !LteStationIdentity.isValid(candidate) &&
            !isFetB28Pair &&
            EndcCombinationRules.allowsLteInference(carrier, candidate.earfcn, activeNrArfcns) &&
            primary.earfcn in knownPairs &&
            candidate.earfcn in knownPairs &&
            (candidate.pci == primary.pci ||
                hasHistoricalPrimaryCarrierEvidence(
                    primary, carrier, primaryPciGroupStart, historicalStations, primaryEnb, candidate
                )) &&
            primaryTa != null &&
            (candidateTa == null || candidateTa == primaryTa)
    }

    /**
     * The non-Taiwan path. Roles come only from modem status, with up to five distinct EARFCNs,
     * and band is always null. Neighbours are promoted only when CA display evidence and EN-DC are
     * both present.
     */
    private fun classifyMeasuredForeignCells(
        cells: List<RawLteCell>,
        registeredPlmn: String?,
        historicalStations: List<StoredStation>,
        hasCaDisplayEvidence: Boolean,
        isEndcActive: Boolean
    ): List<DisplayCell> {
        var secondaryCount = 0
        val activeEarfcns = mutableSetOf<Int>()
        // Sort order: any serving or registered cell first, then primary-serving or registered,
        // then secondary-serving, then cells with an RSRP, then stronger RSRP, then lower PCI.
        val classified = cells
            .sortedWith(
                compareByDescending<RawLteCell> { it.isRegistered || it.connectionStatus in setOf(CellInfo.CONNECTION_PRIMARY_SERVING, CellInfo.CONNECTION_SECONDARY_SERVING) }
                    .thenByDescending { it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING }
                    .thenByDescending { it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING }
                    .thenByDescending { it.rsrp != null }
                    .thenByDescending { it.rsrp }
                    .thenBy { it.pci }
            )
            .map { cell ->
                val role = when {
                    (cell.isRegistered || cell.connectionStatus in setOf(CellInfo.CONNECTION_PRIMARY_SERVING, CellInfo.CONNECTION_SECONDARY_SERVING)) &&
                        cell.earfcn !in activeEarfcns &&
                        secondaryCount < 5 -> {
                        // As in the fallback path, the first accepted cell becomes PRIMARY and a
                        // repeated EARFCN becomes NEIGHBOR.
                        activeEarfcns += cell.earfcn
                        val assigned = when (secondaryCount) {
                            0 -> CellRole.PRIMARY
                            1 -> CellRole.SECONDARY_1
                            2 -> CellRole.SECONDARY_2
                            3 -> CellRole.SECONDARY_3
                            else -> CellRole.SECONDARY_4
                        }
                        secondaryCount += 1
                        assigned
                    }

                    else -> CellRole.NEIGHBOR
                }
                DisplayCell(cell, role, band = null)
            }

        // Promote same-PCI neighbours that match the primary's station, or whose EARFCN is stored
        // for the primary's cell and PCI.
        val primary = classified.firstOrNull { it.role == CellRole.PRIMARY }?.raw ?: return classified
        // Promotion runs only when CA display evidence and EN-DC are both present.
        if (!hasCaDisplayEvidence || !isEndcActive) return classified
        if (!LteStationIdentity.isValid(primary)) return classified
        if (primary.pci !in 0..503) return classified
        val activeComponents = classified.filter { it.role != CellRole.NEIGHBOR }
        val activeComponentEarfcns = activeComponents
            .map { it.raw.earfcn }
            .toSet()
        // There is one EARFCN per active component, so two active components allow up to three
        // promotions. This cap also keeps the last promoted index at 3 (S4).
        val maxPromotions = 5 - activeComponentEarfcns.size
        if (maxPromotions <= 0) return classified

        // The lower 8 bits of the ECI give the cell number. ECI 2560003 gives cell 3.
        val primaryCell = (primary.eci % 256).toInt()
        // Historical CA evidence is valid only on the same PLMN, station, and PCI/Cell pair.
        // Stored stations are matched on registeredPlmn itself, not on the carrier's PLMN list.
        val historicalLte = historicalStations
            .asSequence()
            .filter { it.plmn == registeredPlmn && it.tac == primary.tac && it.enb == primary.eci / 256 }
            .flatMap { it.cells.asSequence() }
            .filter { it.cell == primaryCell && it.pci == primary.pci }
            .flatMap { it.bands.asSequence() }
            .map { it.earfcn }
            .toSet()
        // A candidate must be a neighbour with an EARFCN in 0..262143 that differs from every
        // active one, and an RSRP in -140..-44. It must also share the primary's PCI and either
        // match its TAC and eNB with a valid identity, or lack a valid identity and have an EARFCN
        // stored for this cell and PCI. distinctBy keeps the first, and so strongest, cell per
        // EARFCN.
        val promoted = classified
            .asSequence()
            .filter { it.role == CellRole.NEIGHBOR && it.raw.earfcn in 0..262143 }
            .filter { it.raw.earfcn !in activeComponentEarfcns && it.raw.rsrp in -140..-44 }
            .filter {
                it.raw.pci == primary.pci && (
                    (
                        LteStationIdentity.isValid(it.raw) &&
                            it.raw.tac == primary.tac &&
                            it.raw.eci / 256 == primary.eci / 256
                        ) ||
                        (!LteStationIdentity.isValid(it.raw) &&
                            it.raw.earfcn in historicalLte)
                    )
            }
            .distinctBy { it.raw.earfcn }
            .take(maxPromotions)
            .toList()

        if (promoted.isEmpty()) return classified
        // Numbering continues after the existing secondaries. A primary plus S1 gives a starting
        // index of 1, so the first promotion becomes S2.
        var nextSecondaryNumber = classified.count {
            it.role in setOf(
                CellRole.SECONDARY_1,
                CellRole.SECONDARY_2,
                CellRole.SECONDARY_3,
                CellRole.SECONDARY_4
            )
        }
        return classified.map { cell ->
            val promotionIndex = promoted.indexOfFirst { it === cell }
            if (promotionIndex >= 0) {
                cell.copy(
                    role = toSecondaryRole(nextSecondaryNumber++),
                    isNsaPromotedSecondary = true
                )
            } else cell
        }
    }

    /**
     * Keeps only the first PRIMARY and demotes any later one. A secondary is demoted when its
     * EARFCN matches the primary's or an earlier secondary's, with list order deciding which cell
     * wins. The survivors are then renumbered without gaps.
     */
    private fun enforceUniqueServingEarfcn(cells: List<DisplayCell>): List<DisplayCell> {
        val primary = cells.firstOrNull { it.role == CellRole.PRIMARY }
        val servingEarfcns = mutableSetOf<Int>()
        // Seeding with the primary's EARFCN demotes any secondary on the primary's own carrier.
        primary?.raw?.earfcn?.let(servingEarfcns::add)
        val deduped = cells.map { cell ->
            when {
                cell.role == CellRole.PRIMARY && cell !== primary ->
                    cell.copy(role = CellRole.NEIGHBOR)
                // Set.add returns false for an EARFCN already present. For example, with S1 on
                // 3050 listed after S2 on 3050, S2 stays and S1 becomes NEIGHBOR.
                cell.role in setOf(CellRole.SECONDARY_1, CellRole.SECONDARY_2, CellRole.SECONDARY_3, CellRole.SECONDARY_4) &&
                    !servingEarfcns.add(cell.raw.earfcn) ->
                    cell.copy(role = CellRole.NEIGHBOR)
                else -> cell
            }
        }
        // Keep derived roles contiguous after removing duplicate declarations.
        val activeSecondaries = deduped.filter {
            // Sorted by role using the enum's natural order.
            it.role in setOf(CellRole.SECONDARY_1, CellRole.SECONDARY_2, CellRole.SECONDARY_3, CellRole.SECONDARY_4)
        }.sortedBy { it.role }
        // Secondaries are renumbered in their incoming S1..S4 order, so the ordering above (e.g.
        // by bandwidth) stays. indexOf matches by equality, not identity.
        return deduped.map { cell ->
            val index = activeSecondaries.indexOf(cell)
            // For example, survivors S1 and S3 (after S2 was demoted) become S1 and S2.
            if (index >= 0) cell.copy(role = toSecondaryRole(index)) else cell
        }
    }

    // Renumbers the secondaries in the order the phone returned them: reported before inferred,
    // then by source order and EARFCN.
    fun withRawSecondaryOrder(cells: List<DisplayCell>): List<DisplayCell> {
        val rawOrder = cells
            .filter { it.role in setOf(CellRole.SECONDARY_1, CellRole.SECONDARY_2, CellRole.SECONDARY_3, CellRole.SECONDARY_4) }
            .sortedWith(SecondaryOrderThenByEarfcn(SecondaryOrderThenBySourceOrder(SecondaryOrderCompareByInferred())))
        // Cells that are not secondaries are returned unchanged. No cell is added or removed.
        return cells.map { cell ->
            val index = rawOrder.indexOf(cell)
            if (index >= 0) cell.copy(role = toSecondaryRole(index)) else cell
        }
    }

    /**
     * Adds synthetic secondaries for reported bandwidth entries that no active component has
     * claimed. The primary needs a valid identity and at least two valid bandwidths must be
     * reported. The steps run in order: the FET TDD peer, the CHT five-carrier fill, the
     * four-component sets, then a generic fill. They share selected, selectedEarfcns and
     * remainingBandwidths, so each step sees what earlier ones added.
     */
    private fun withInferredSecondaries(
        cells: List<DisplayCell>,
        carrier: Carrier,
        primary: RawLteCell,
        serviceCellBandwidthsKhz: List<Int>,
        historicalStations: List<StoredStation>,
        activeNrArfcns: Set<Int>
    ): List<DisplayCell> {
        if (!LteStationIdentity.isValid(primary)) return cells
        // This stays unmodified and serves the size checks for 4 and 5 below. remainingBandwidths
        // is the copy that gets consumed.
        val hardwareBandwidths = serviceCellBandwidthsKhz
            .filter { it in validTaiwanLteBandwidthsKhz }
        if (hardwareBandwidths.size < 2) return cells

        // Starts with every active EARFCN, primary included. appendInferred adds to this set.
        val selectedEarfcns = cells
            .filter { it.role != CellRole.NEIGHBOR }
            .mapTo(mutableSetOf()) { it.raw.earfcn }
        val remainingBandwidths = hardwareBandwidths.toMutableList()
        val selected = cells
            .filter { it.role != CellRole.NEIGHBOR }
            .toMutableList()
        // Each active component, primary included, consumes one matching bandwidth entry. A
        // component whose bandwidth is absent from the list consumes nothing.
        selected.forEach { cell ->
            componentBandwidthKhz(cell.raw, carrier)?.let(remainingBandwidths::remove)
        }

        // Stored station with the primary's PLMN, TAC and eNB.
        val historicalEnb = primary.eci / 256
        // The stored-cell number compared below with each stored cell's number.
        val historicalCell = StationResolver.cellFor(primary.eci, carrier)
        // Only the first stored station with the primary's PLMN, TAC and eNB is used.
        val localStation = historicalStations.firstOrNull {
            it.plmn in carrier.plmns && it.tac == primary.tac && it.enb == historicalEnb
        }
        val primaryBand = TaiwanBands.find(carrier, primary.earfcn)
        // The PCI of the stored cell with this cell number that lists the given EARFCN, or null.
        fun historicalPci(earfcn: Int): Int? = localStation
            ?.cells
            ?.firstOrNull { cell -> cell.cell == historicalCell && cell.bands.any { it.earfcn == earfcn } }
            ?.pci

        // With a TDD primary, only the FET TDD peer can be added, because every later step
        // requires a non-TDD primary. A second pass returns false once the peer is selected, which
        // ends the loop.
        if (primaryBand?.isTdd == true) {
            var changed = true
            while (changed && remainingBandwidths.isNotEmpty() && selected.size < 5) {
                changed = appendInferredTddComponent(
                    carrier,
                    primary,
                    selected,
                    remainingBandwidths,
                    selectedEarfcns,
                    remainingBandwidths.first()
                )
            }
        }

        // CHT non-TDD primary with five reported bandwidths: fill from the CHT carrier list,
        // using 3750 instead of 3650 when measured or known from the stored station.
        if (primaryBand?.isTdd != true &&
            carrier == Carrier.CHT &&
            hardwareBandwidths.size == 5 &&
            selected.size < 5
        ) {
            val chtFiveCaEarfcns = listOf(1400, 1750, 3050, 3400, 3650)
            val chtFiveCaEarfcnsWith3750 = chtFiveCaEarfcns
                .filterNot { it == 3650 }
                .plus(3750)
            val measuredEarfcns = selectedEarfcns
            val measured3750 = cells.any { it.role == CellRole.NEIGHBOR && it.raw.earfcn == 3750 }
            // The list with 3650 is used unless 3750 is measured as a neighbour, or the station
            // stores a PCI for 3750 but none for 3650.
            val chtCaEarfcns = if (
                !measured3750 &&
                (
                    historicalPci(3750) == null ||
                        historicalPci(3650) != null
                    )
            ) {
                chtFiveCaEarfcns
            } else chtFiveCaEarfcnsWith3750
            // The fill applies only when every active EARFCN belongs to the chosen five-carrier
            // list.
            if (
                measuredEarfcns.all { it in chtCaEarfcns }
            ) {
                while (remainingBandwidths.isNotEmpty() && selected.size < 5) {
                    val bandwidth = remainingBandwidths.first()
                    // Takes the first listed EARFCN not yet selected whose table bandwidth equals
                    // the head bandwidth. measuredEarfcns is the same set that appendInferred adds
                    // to, so an added EARFCN is skipped on the next pass. If no EARFCN matches,
                    // the remaining bandwidths are left for the later steps.
                    val candidate = chtCaEarfcns.firstOrNull { earfcn ->
                        earfcn !in measuredEarfcns &&
                            TaiwanBands.bandwidthMhz(carrier, earfcn)?.times(1000) == bandwidth
                    } ?: break
                    if (
                        !appendInferred(
                            selected,
                            selectedEarfcns,
                            remainingBandwidths,
                            carrier,
                            primary,
                            activeNrArfcns,
                            localStation,
                            historicalCell,
                            candidate,
                            bandwidth
                        )
                    ) break
                }
            }
        }

        // Four reported bandwidths: only complete one of the carrier's known four-component sets.
        if (
            primaryBand?.isTdd != true &&
            hardwareBandwidths.size == 4 &&
            selected.size < 4
        ) {
            // Stops as soon as no single candidate is found or appendInferred refuses one.
            var changed = true
            while (
                changed &&
                remainingBandwidths.isNotEmpty() &&
                selected.size < 4
            ) {
                val bandwidth = remainingBandwidths.first()
                // A snapshot is taken because appendInferred changes selectedEarfcns while the
                // sequence below is still being read.
                val selectedSet = selectedEarfcns.toSet()
                // Candidates are the missing EARFCNs of every combination that contains all
                // selected EARFCNs and whose table bandwidth equals the head bandwidth. For TWM
                // with {250, 1275} selected, both sets apply, giving 2850, 9560 and 3525 before
                // the bandwidth filter.
                val fourCarrierCandidate = chooseCandidate(
                    carrier,
                    activeNrArfcns,
                    selectedEarfcns,
                    remainingBandwidths,
                    cells,
                    localStation,
                    historicalCell,
                    knownFourCaCombinations[carrier].orEmpty()
                        .asSequence()
                        .filter { combination -> selectedSet.all { it in combination } }
                        .flatMap { combination -> combination.asSequence().filter { it !in selectedSet } }
                        .distinct()
                        .filter { TaiwanBands.bandwidthMhz(carrier, it)?.times(1000) == bandwidth }
                        .toList()
                )
                changed = fourCarrierCandidate != null && appendInferred(
                    selected,
                    selectedEarfcns,
                    remainingBandwidths,
                    carrier,
                    primary,
                    activeNrArfcns,
                    localStation,
                    historicalCell,
                    fourCarrierCandidate,
                    bandwidth
                )
            }
        }

        // Generic fill for a non-TDD primary: any EARFCN of the carrier's bands with the head
        // bandwidth, added only when chooseCandidate finds a single answer. The loop stops at the
        // first bandwidth without one, so later entries stay unfilled.
        while (
            primaryBand?.isTdd != true &&
            remainingBandwidths.isNotEmpty() &&
            selected.size < 5
        ) {
            val bandwidth = remainingBandwidths.first()
            val candidate = chooseCandidate(
                carrier,
                activeNrArfcns,
                selectedEarfcns,
                remainingBandwidths,
                cells,
                localStation,
                historicalCell,
                TaiwanBands.getByCarrier()[carrier].orEmpty()
                    .flatMap { it.earfcns }
                    .distinct()
                    .filterNot(selectedEarfcns::contains)
                    .filter {
                    TaiwanBands.bandwidthMhz(carrier, it)?.times(1000) == bandwidth
                    }
            ) ?: break
            if (
                !appendInferred(
                    selected,
                    selectedEarfcns,
                    remainingBandwidths,
                    carrier,
                    primary,
                    activeNrArfcns,
                    localStation,
                    historicalCell,
                    candidate,
                    bandwidth
                )
            ) break
        }

        // If nothing was appended, the original list comes back unchanged. Otherwise neighbours
        // measured on an inferred EARFCN are removed and the synthetic cells are appended at the
        // end, while the existing active cells stay as they were.
        return if (selected.size == cells.count { it.role != CellRole.NEIGHBOR }) cells
        else {
            val inferredEarfcns = selected.filter { it.isInferred }.mapTo(mutableSetOf()) { it.raw.earfcn }
            cells.filterNot { it.role == CellRole.NEIGHBOR && it.raw.earfcn in inferredEarfcns } +
                selected.filter { it.isInferred }
        }
    }

    /**
     * Every carrier must pass the EN-DC inference rule. For FET, 9310 and 9435 cannot both be
     * selected, and 9310 is refused while a 5000 kHz entry is still unclaimed. For example, with
     * 9435 selected, 9310 is rejected.
     */
    private fun isInferenceCompatibleWithFetB28Plan(
        carrier: Carrier,
        activeNrArfcns: Set<Int>,
        selectedEarfcns: Set<Int>,
        remainingBandwidths: List<Int>,
        candidate: Int
    ): Boolean {
        if (!EndcCombinationRules.allowsLteInference(carrier, candidate, activeNrArfcns)) return false
        if (carrier != Carrier.FET) return true
        val has9310 = 9310 in selectedEarfcns
        val has9435 = 9435 in selectedEarfcns
        return when (candidate) {
            9310 -> !has9435 && 5000 !in remainingBandwidths
            9435 -> !has9310
            else -> true
        }
    }

    /**
     * Filters the candidates through the EN-DC and FET rules, then returns a unique pick or null.
     */
    private fun chooseCandidate(
        carrier: Carrier,
        activeNrArfcns: Set<Int>,
        selectedEarfcns: Set<Int>,
        remainingBandwidths: List<Int>,
        cells: List<DisplayCell>,
        station: StoredStation?,
        cell: Int,
        candidateEarfcns: List<Int>
    ): Int? {
        val candidates = candidateEarfcns.filter {
            isInferenceCompatibleWithFetB28Plan(
                carrier,
                activeNrArfcns,
                selectedEarfcns,
                remainingBandwidths,
                it
            )
        }
        // Prefer a single candidate measured as a neighbour, then a single one stored for the
        // station's cell, then the only remaining candidate.
        val neighborCandidates = candidates.filter { earfcn ->
            cells.any { it.role == CellRole.NEIGHBOR && it.raw.earfcn == earfcn }
        }.distinct()
        // Two or more neighbour matches do not decide here, and the stored-station test runs next.
        if (neighborCandidates.size == 1) return neighborCandidates.single()

        val historicalCandidates = candidates.filter { earfcn ->
            station
                ?.cells
                ?.any { it.cell == cell && it.bands.any { band -> band.earfcn == earfcn } }
                ?: false
        }.distinct()
        if (historicalCandidates.size == 1) return historicalCandidates.single()
        // Null when zero or several candidates remain, so an ambiguous choice infers nothing.
        return candidates.singleOrNull()
    }

    /**
     * Appends one synthetic secondary and updates the shared EARFCN set and bandwidth list. It
     * returns false without changes when the list is full, the EARFCN is taken, the bandwidth is
     * unclaimed, the rules refuse it, or the EARFCN has no band.
     */
    private fun appendInferred(
        selected: MutableList<DisplayCell>,
        selectedEarfcns: MutableSet<Int>,
        remainingBandwidths: MutableList<Int>,
        carrier: Carrier,
        primary: RawLteCell,
        activeNrArfcns: Set<Int>,
        station: StoredStation?,
        cell: Int,
        candidate: Int,
        bandwidth: Int
    ): Boolean {
        if (
            selected.size >= 5 ||
            candidate in selectedEarfcns ||
            bandwidth !in remainingBandwidths ||
            !isInferenceCompatibleWithFetB28Plan(
                carrier,
                activeNrArfcns,
                selectedEarfcns,
                remainingBandwidths,
                candidate
            )
        ) return false
        val band = TaiwanBands.find(carrier, candidate) ?: return false
        // selected includes the primary, so a primary plus S1 (size 2) gives index 1, which is S2.
        // An empty list gives index -1, which is NEIGHBOR and is rejected.
        val role = toSecondaryRole(selected.size - 1)
        if (role == CellRole.NEIGHBOR) return false
        // The PCI comes from the stored station's cell and is -1 when none is stored.
        // inferredPciFromHistory is true only when a stored PCI was found.
        val pci = station
            ?.cells
            ?.firstOrNull { it.cell == cell && it.bands.any { band -> band.earfcn == candidate } }
            ?.pci
        // The synthetic cell takes the primary's ECI and TAC and has no measurements, with
        // connection status CONNECTION_NONE.
        selected += DisplayCell(
            raw = RawLteCell(
                earfcn = candidate,
                pci = pci ?: -1,
                eci = primary.eci,
                tac = primary.tac,
                bandwidthKhz = bandwidth,
                rsrp = null,
                rsrq = null,
                snrTenthDb = null,
                timingAdvance = null,
                isRegistered = false,
                connectionStatus = CellInfo.CONNECTION_NONE
            ),
            role = role,
            band = band,
            isInferred = true,
            inferredPciFromHistory = pci != null
        )
        // Updating these shared collections lets the callers' loops see the new component and end.
        selectedEarfcns += candidate
        remainingBandwidths -= bandwidth
        return true
    }

    // Adds the paired FET TDD component when the primary is a FET TDD cell whose bandwidth
    // matches the next remaining bandwidth and the peer is a TDD carrier of that bandwidth.
    private fun appendInferredTddComponent(
        carrier: Carrier,
        primary: RawLteCell,
        selected: MutableList<DisplayCell>,
        remainingBandwidths: MutableList<Int>,
        selectedEarfcns: MutableSet<Int>,
        bandwidth: Int
    ): Boolean {
        // Applies only to a FET TDD primary whose own component bandwidth equals the requested
        // one, and only while fewer than five components are selected.
        val primaryBand = TaiwanBands.find(carrier, primary.earfcn)
        if (
            carrier != Carrier.FET ||
            primaryBand?.isTdd != true ||
            componentBandwidthKhz(primary, carrier) != bandwidth ||
            selected.size >= 5 ||
            bandwidth !in remainingBandwidths
        ) return false
        // The peer comes from fetTddCaPeerEarfcn. A primary EARFCN without a peer infers nothing.
        val candidate = fetTddCaPeerEarfcn[primary.earfcn] ?: return false
        if (candidate in selectedEarfcns) return false
        val candidateBand = TaiwanBands.find(carrier, candidate)
        val candidateBandwidth = TaiwanBands.bandwidthMhz(carrier, candidate)?.times(1000)
        if (
            candidateBand?.isTdd != true ||
            candidateBandwidth != bandwidth
        ) return false
        // Same numbering as appendInferred, with the primary counted in selected.
        val role = toSecondaryRole(selected.size - 1)
        if (role == CellRole.NEIGHBOR) return false
        // The peer copies the primary's PCI, identity and reported bands, and uses the primary's
        // band. Its PCI counts as taken from the primary, and the peer as serving-confirmed, only
        // when the primary PCI is 0 or more.
        selected += DisplayCell(
            raw = RawLteCell(
                earfcn = candidate,
                pci = primary.pci,
                eci = primary.eci,
                tac = primary.tac,
                bandwidthKhz = bandwidth,
                rsrp = null,
                rsrq = null,
                snrTenthDb = null,
                timingAdvance = null,
                isRegistered = false,
                connectionStatus = CellInfo.CONNECTION_NONE,
                reportedBands = primary.reportedBands
            ),
            role = role,
            band = primaryBand,
            isInferred = true,
            inferredPciFromPrimary = primary.pci >= 0
        )
        // Marks the peer EARFCN and its bandwidth as used, which ends the caller's loop on its
        // next pass.
        selectedEarfcns += candidate
        remainingBandwidths -= bandwidth
        return true
    }

    /**
     * When exactly four measured components are active on a valid CHT primary, this adds the fifth
     * from the stored station. The stored entry must list exactly five known EARFCNs that include
     * all four active ones.
     */
    private fun withHistoricalChtFiveCaS4(
        cells: List<DisplayCell>,
        carrier: Carrier,
        primary: RawLteCell,
        historicalStations: List<StoredStation>,
        activeNrArfcns: Set<Int>
    ): List<DisplayCell> {
        if (carrier != Carrier.CHT || !LteStationIdentity.isValid(primary) || primary.pci !in 0..503) return cells
        val active = cells.filter { it.role != CellRole.NEIGHBOR }
        // Does nothing if any active component is already inferred, or if there are not exactly
        // four.
        if (active.size != 4 || active.any { it.isInferred }) return cells
        val enb = primary.eci / 256
        // Matches the station by carrier PLMN, TAC and eNB, then takes the first stored cell with
        // the same cell number and PCI as the primary.
        val historical = historicalStations.asSequence()
            .filter { it.plmn in carrier.plmns && it.tac == primary.tac && it.enb == enb }
            .flatMap { it.cells.asSequence() }
            .firstOrNull { it.cell == StationResolver.cellFor(primary.eci, carrier) && it.pci == primary.pci }
        val historicalEarfcns = historical?.bands?.map { it.earfcn }?.distinct().orEmpty()
        if (historicalEarfcns.size != 5 || historicalEarfcns.any { TaiwanBands.find(carrier, it) == null }) return cells
        val activeEarfcns = active.mapTo(mutableSetOf()) { it.raw.earfcn }
        if (activeEarfcns.any { it !in historicalEarfcns }) return cells
        // A single missing EARFCN is required. Duplicate active EARFCNs leave two missing, and
        // then nothing is added.
        val missing = (historicalEarfcns - activeEarfcns).singleOrNull() ?: return cells
        if (!EndcCombinationRules.allowsLteInference(carrier, missing, activeNrArfcns)) return cells
        val band = TaiwanBands.find(carrier, missing) ?: return cells
        val bandwidthMhz = TaiwanBands.bandwidthMhz(carrier, missing) ?: return cells
        // The role is fixed to S4 here, and orderSecondariesByBandwidth renumbers it later.
        val inferred = DisplayCell(
            raw = RawLteCell(
                earfcn = missing, pci = primary.pci, eci = primary.eci, tac = primary.tac,
                bandwidthKhz = bandwidthMhz * 1000, rsrp = null, rsrq = null, snrTenthDb = null,
                timingAdvance = null, isRegistered = false, connectionStatus = CellInfo.CONNECTION_NONE
            ),
            role = CellRole.SECONDARY_4,
            band = band,
            isInferred = true,
            inferredPciFromPrimary = true
        )
        return cells.filterNot { it.role == CellRole.NEIGHBOR && it.raw.earfcn == missing } + inferred
    }

    /**
     * Secondaries are taken one per remaining bandwidth entry, in the reported order, after the
     * primary's bandwidth is removed. Unmatched secondaries keep their sorted order at the end.
     * For example, with remaining [10000, 20000], S1 at 20 MHz and S2 at 10 MHz become S2 and S1.
     */
    private fun orderSecondariesByBandwidth(
        cells: List<DisplayCell>,
        carrier: Carrier,
        serviceCellBandwidthsKhz: List<Int>,
        primary: RawLteCell
    ): List<DisplayCell> {
        val remainingHardwareBandwidths = serviceCellBandwidthsKhz
            .filter { it in validTaiwanLteBandwidthsKhz }
            .toMutableList()
        componentBandwidthKhz(primary, carrier)?.let(remainingHardwareBandwidths::remove)
        val hasPromotedSecondaries = cells.any { it.isNsaPromotedSecondary }
        val secondaries = cells.filter {
            it.role in setOf(CellRole.SECONDARY_1, CellRole.SECONDARY_2, CellRole.SECONDARY_3, CellRole.SECONDARY_4)
        }.sortedWith(
            if (hasPromotedSecondaries) {
                // When any cell is promoted, serving-confirmed secondaries come before the others,
                // and role breaks ties.
                compareBy<DisplayCell> { if (it.isServingConfirmed) 0 else 1 }
                    .thenBy { it.role }
            } else {
                compareBy<DisplayCell> { it.role }
            }
        ).toMutableList()
        val orderedSecondaries = buildList {
            remainingHardwareBandwidths.forEach { bandwidth ->
                val index = secondaries.indexOfFirst { componentBandwidthKhz(it.raw, carrier) == bandwidth }
                if (index >= 0) add(secondaries.removeAt(index))
            }
            addAll(secondaries)
        }.let { ordered ->
            // With five reported CHT bandwidths and exactly one inferred secondary among four,
            // move the inferred one to the end.
            if (
                carrier == Carrier.CHT &&
                serviceCellBandwidthsKhz.count { it in validTaiwanLteBandwidthsKhz } == 5 &&
                ordered.size == 4 &&
                ordered.count { it.isInferred } == 1
            ) {
                // For CHT with five valid reported bandwidths, four secondaries and exactly one
                // inferred among them, the inferred one becomes S4.
                ordered.filterNot { it.isInferred } + ordered.filter { it.isInferred }
            } else ordered
        }
        // indexOf matches by equality. Cells that are not secondaries keep their role.
        return cells.map { cell ->
            val index = orderedSecondaries.indexOf(cell)
            if (index >= 0) cell.copy(role = toSecondaryRole(index)) else cell
        }
    }

    /**
     * A reported bandwidth outside validTaiwanLteBandwidthsKhz is ignored in favour of the band
     * table's value, which gives null for an unknown EARFCN.
     */
    private fun componentBandwidthKhz(cell: RawLteCell, carrier: Carrier): Int? {
        if (cell.bandwidthKhz in validTaiwanLteBandwidthsKhz) return cell.bandwidthKhz
        return TaiwanBands.bandwidthMhz(carrier, cell.earfcn)?.times(1000)
    }

    /**
     * Any index outside 0..3 gives NEIGHBOR. Callers use this both to reject a fifth secondary and
     * to demote unmatched cells, which have index -1.
     */
    private fun toSecondaryRole(index: Int): CellRole = when (index) {
        0 -> CellRole.SECONDARY_1
        1 -> CellRole.SECONDARY_2
        2 -> CellRole.SECONDARY_3
        3 -> CellRole.SECONDARY_4
        else -> CellRole.NEIGHBOR
    }
}

/**
 * A secondary is serving-confirmed when the modem reported it itself (neither inferred nor promoted
 * from the neighbour list), or when it is an inferred component that carries the primary's PCI.
 */
private val DisplayCell.isServingConfirmed: Boolean
    get() = (!isInferred && !isNsaPromotedSecondary) || inferredPciFromPrimary
