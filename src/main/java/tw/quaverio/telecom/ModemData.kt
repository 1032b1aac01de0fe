/*
 * Turns a modem's own channel list into the app's network snapshot and checks LTE band locks
 * against it. isObservedLteLockValid judges a lock from the channel list alone.
 * withDirectModemChannels first calls resolveDirectModemChannels, which fills missing channel
 * identity from this snapshot's CellInfo cells only when exactly one cell can match. It then
 * rebuilds LTE and NR display cells, neighbors, aggregation flags, bandwidth lists and an
 * explanatory message. Out-of-service, airplane-mode and scan-only snapshots skip resolution, and
 * WCDMA also skips the rebuild.
 */
package tw.quaverio.telecom

import android.telephony.CellInfo

/**
 * Returns true only when every channel is labelled LTE and exactly one is primary. With earfcn,
 * the primary must sit on it and the band set must equal exactly the looked-up band, so bands {3,
 * 7} fail even with a band-3 primary. Without earfcn, every channel needs a known band inside the
 * set.
 */
fun isObservedLteLockValid(
    channels: List<ModemChannel>,
    bands: Set<Int>,
    earfcn: Int? = null
): Boolean {
    if (bands.isEmpty() || channels.any { it.network != "LTE" }) return false
    // singleOrNull with a predicate yields null for zero or for several primaries, so an empty
    // channel list already returns false here.
    val primary = channels.singleOrNull { it.primary } ?: return false

    // If the lookup returns null, setOf(null) can never equal the integer band set, so the check
    // fails.
    return if (earfcn != null) {
        val expectedBand = EutraBandLookup.bandForDownlinkEarfcn(earfcn)
        primary.band in bands &&
            primary.channel == earfcn &&
            bands == setOf(expectedBand)
    } else {
        channels.isEmpty() || channels.all { channel ->
            channel.band != null && channel.band in bands
        }
    }
}

/**
 * Returns the channels with identity fields filled in from this snapshot's cells, leaving any
 * channel that no rule matches as it came. Out-of-service, airplane-mode or scan-only snapshots
 * get the input list back.
 */
internal fun NetworkSnapshot.resolveDirectModemChannels(
    channels: List<ModemChannel>
): List<ModemChannel> {
    if (
        !isInService ||
        isAirplaneModeOn ||
        isNearbyScanOnly
    ) {
        return channels
    }
    // Only an unambiguous registered LTE cell with a valid PCI and a known band may fill in identity fields.
    val lte = allLteCells.filter { it.isRegistered }.singleOrNull()?.takeIf {
        it.pci in 0..503 && EutraBandLookup.bandForDownlinkEarfcn(it.earfcn) != null
    }
    // Needs exactly one NR cell and exactly one NR channel. connectionStatus 1 and 2 are
    // CellInfo's primary-serving and secondary-serving values.
    val nr = allNrCells.singleOrNull()?.takeIf { cell ->
        channels.count { it.network == "NR" } == 1 &&
            (cell.isRegistered || cell.connectionStatus in 1..2) &&
            cell.nrarfcn in 1..3_278_165 &&
            cell.pci in 0..1007
    }
    return channels.map { channel ->
        // A single UNKNOWN channel on a plain LTE connection is treated as LTE.
        val isLte = channel.network == "LTE" ||
            (
                channel.network == "UNKNOWN" &&
                    rat == RadioAccessTechnology.LTE &&
                    !isNrNsa &&
                    !channels.any { it.network == "NR" } &&
                    channels.count { it.network == "UNKNOWN" } == 1 &&
                    (
                        channel.bandwidthKhz == null ||
                            channel.bandwidthKhz in validMeasuredLteBandwidthsKhz
                    )
            )
        // Fills the LTE primary only when it is the sole primary and its pci equals the registered
        // cell's; a null pci never matches. A known earfcn or band must also agree, so pci 12 on
        // band 3 is not filled from a pci-12 cell whose earfcn maps to band 7.
        if (isLte && channel.primary && lte != null &&
            channels.count { it.primary } == 1 &&
            channel.pci == lte.pci &&
            (channel.channel == null || channel.channel == lte.earfcn) &&
            (
                channel.band == null ||
                    channel.band == EutraBandLookup.bandForDownlinkEarfcn(lte.earfcn)
            )
        ) {
            // An UNKNOWN channel accepted above is relabelled LTE here; a band it already reports
            // is kept.
            channel.copy(
                network = "LTE",
                band = channel.band ?: EutraBandLookup.bandForDownlinkEarfcn(lte.earfcn),
                channel = lte.earfcn
            )
        } else if (
            channel.network == "NR" &&
            channel.channel == null &&
            channel.pci == null &&
            nr != null &&
            (channel.band == null || nr.reportedBands.contains(channel.band))
        ) {
            // Only an NR channel lacking both channel and pci is filled. Its band is taken only
            // when the cell reports exactly one band, otherwise it stays null.
            channel.copy(
                band = channel.band ?: nr.reportedBands.singleOrNull(),
                channel = nr.nrarfcn,
                pci = nr.pci
            )
        } else {
            channel
        }
    }
}

/**
 * Both return paths set direct mode and a message. In the early-exit states the channels are
 * ignored: inferred and NSA-promoted cells are dropped, NR data and aggregation flags are cleared,
 * and allLteCells is left as it was.
 */
internal fun NetworkSnapshot.withDirectModemChannels(
    channels: List<ModemChannel>,
    message: String
): NetworkSnapshot {
    if (
        !isInService ||
        isAirplaneModeOn ||
        isNearbyScanOnly ||
        rat == RadioAccessTechnology.WCDMA
    ) {
        return copy(
            directModemMode = true,
            directModemMessage = message,
            directNrCells = emptyList(),
            cells = cells.filter { !it.isInferred && !it.isNsaPromotedSecondary }
                .map { it.copy(directOnly = true) },
            allNrCells = emptyList(),
            isLteAdvanced = false,
            isNrNsa = false,
            serviceCellBandwidthsKhz = emptyList(),
            nrComponentBandwidthsKhz = emptyList()
        )
    }
    val effectiveChannels = resolveDirectModemChannels(channels)
    // sortedByDescending on a Boolean puts primary channels first, and the stable sort keeps the
    // modem's order among the rest.
    val lteChannels = effectiveChannels.filter {
        it.network == "LTE"
    }.sortedByDescending { it.primary }
    val nrChannels = effectiveChannels.filter {
        it.network == "NR"
    }.sortedByDescending { it.primary }
    val matchedLteKeys = mutableSetOf<RawLteCell>()
    val lteCells = mutableListOf<DisplayCell>()
    var lteOrdinal = 0
    // A cell matches on pci plus the channel's earfcn. A channel without earfcn can match only
    // when it is primary, and only a registered cell whose reported or looked-up band equals the
    // channel's band.
    lteChannels.forEach { channel ->
        val matches = allLteCells.filter { cell ->
            cell.pci == channel.pci &&
                (
                    channel.channel?.let { cell.earfcn == it }
                        ?: (
                            channel.primary &&
                                cell.isRegistered &&
                                channel.band != null &&
                                (
                                    cell.reportedBands.contains(channel.band) ||
                                        EutraBandLookup.bandForDownlinkEarfcn(
                                            cell.earfcn
                                        ) == channel.band
                                )
                            )
                    )
        }
        // Several matches count as none, so eci, tac and signal values stay unset rather than
        // coming from a wrong cell.
        val matchedCell = matches.singleOrNull()
        if (matchedCell != null) matchedLteKeys += matchedCell
        // Arguments are evaluated in order, so sourceOrder reads lteOrdinal before role increments
        // it. The first secondary gets sourceOrder 1, role entries[1] and index 1. From the fifth
        // secondary on, the role stays at entries[4] while the index keeps counting.
        lteCells += DisplayCell(
            RawLteCell(
                sourceOrder = if (channel.primary) 0 else lteOrdinal + 1,
                earfcn = channel.channel ?: matchedCell?.earfcn ?: -1,
                pci = channel.pci ?: -1,
                eci = matchedCell?.eci ?: -1,
                tac = matchedCell?.tac ?: -1,
                bandwidthKhz = channel.bandwidthKhz ?: -1,
                rsrp = matchedCell?.rsrp,
                rsrq = matchedCell?.rsrq,
                snrTenthDb = matchedCell?.snrTenthDb,
                timingAdvance = matchedCell?.timingAdvance,
                isRegistered = channel.primary,
                connectionStatus = if (channel.primary) CellInfo.CONNECTION_PRIMARY_SERVING else CellInfo.CONNECTION_SECONDARY_SERVING,
                reportedBands = listOfNotNull(channel.band)
            ),
            role = if (channel.primary) CellRole.PRIMARY else CellRole.entries[(++lteOrdinal).coerceAtMost(4)],
            null,
            directSecondaryIndex = if (channel.primary) null else lteOrdinal,
            directOnly = true
        )
    }
    // Neighbors are the unconsumed, unregistered, non-secondary-serving LTE cells, kept with their
    // own measurements.
    val neighbors = allLteCells
        .filter { it !in matchedLteKeys && !it.isRegistered && it.connectionStatus != CellInfo.CONNECTION_SECONDARY_SERVING }
        .map {
            DisplayCell(
                raw = it,
                role = CellRole.NEIGHBOR,
                null,
                directOnly = true
            )
        }
    // A lone NR cell without identity may still lend its measurements to the only NR channel.
    val nrCell = allNrCells.singleOrNull()?.takeIf { cell ->
        nrChannels.size == 1 &&
            cell.nrarfcn < 0 &&
            cell.pci < 0 &&
            cell.reportedBands.isEmpty() &&
            (cell.isRegistered || cell.connectionStatus in 1..2)
    }
    var secondaryOrdinal = 0
    // An exact match needs known earfcn and pci and a single cell equal on both. Otherwise the
    // identity-less fallback supplies signal values and timing advance, but never nci, tac or
    // plmn.
    val nr = nrChannels.map { channel ->
        val exact = allNrCells.filter { cell ->
            channel.channel != null &&
                cell.nrarfcn == channel.channel &&
                channel.pci != null &&
                cell.pci == channel.pci
        }.singleOrNull()
        val matched = exact ?: nrCell
        DisplayNrCell(
            RawNrCell(
                nrarfcn = channel.channel ?: -1,
                pci = channel.pci ?: -1,
                ssRsrp = matched?.ssRsrp,
                ssRsrq = matched?.ssRsrq,
                ssSinr = matched?.ssSinr,
                isRegistered = channel.primary,
                connectionStatus = if (channel.primary) CellInfo.CONNECTION_PRIMARY_SERVING else CellInfo.CONNECTION_SECONDARY_SERVING,
                reportedBands = listOfNotNull(channel.band),
                nci = exact?.nci ?: -1,
                tac = exact?.tac ?: -1,
                timingAdvance = matched?.timingAdvance,
                plmn = exact?.plmn
            ),
            role = if (channel.primary) {
                NrCellRole.PRIMARY
            } else {
                NrCellRole.SECONDARY
            },
            null,
            directBandwidthKhz = channel.bandwidthKhz,
            null,
            directSecondaryIndex = if (channel.primary) null else ++secondaryOrdinal,
            directOnly = true
        )
    }
    val fullMessage = buildString {
        append(message)
        // Compares the resolved list with the input, so this note appears only when resolution
        // changed some channel.
        if (effectiveChannels != channels) {
            append("\n部分身份欄位取自此 SIM 當前可唯一配對的 CellInfo 實測資料。")
        }
        // Outside NR standalone, NR channels with no primary get a note whose wording differs for
        // one channel versus several.
        if (
            rat != RadioAccessTechnology.NR_SA &&
            nrChannels.isNotEmpty() &&
            nrChannels.none { it.primary }
        ) {
            append(
                if (nrChannels.size == 1) {
                    "\nNR 表格中的 P 表示目前唯一回報的 NR 載波；原始連線狀態仍為 SecondaryServing。"
                } else {
                    "\n系統未提供 NR 群組內的主次關係，角色維持「—」。"
                }
            )
        }
        // A single note covers any NR channel missing band, channel or bandwidth.
        if (nrChannels.any { it.band == null || it.channel == null || it.bandwidthKhz == null }) {
            append("\n系統未完整提供 NR 頻段、頻點或頻寬；缺少欄位維持「—」。")
        }
        // Added only when the fallback cell carried a signal value, since those numbers come from
        // a cell with no band.
        if (
            nrCell != null &&
            listOf(nrCell.ssRsrp, nrCell.ssRsrq, nrCell.ssSinr).any { it != null }
        ) {
            append("\nNR 訊號數值取自此 SIM 的目前 SignalStrength 量測，不代表已取得 NR 頻段。")
        }
    }
    // isLteAdvanced means more than one LTE channel, and isNrNsa means any NR channel outside
    // standalone. Bandwidth lists skip nulls, and the debug report appends the message plus each
    // unresolved input channel.
    return copy(
        directModemMode = true,
        directModemMessage = fullMessage,
        directNrCells = nr,
        cells = lteCells + neighbors,
        allLteCells = lteCells.map { it.raw } + neighbors.map { it.raw },
        allNrCells = nr.map { it.raw },
        isLteAdvanced = lteChannels.size > 1,
        isNrNsa = nrChannels.isNotEmpty() &&
            rat != RadioAccessTechnology.NR_SA,
        serviceCellBandwidthsKhz = lteChannels.mapNotNull { it.bandwidthKhz },
        nrComponentBandwidthsKhz = nrChannels.mapNotNull { it.bandwidthKhz },
        debugReport = debugReport +
            "\nShizuku: $fullMessage\n" +
            channels.joinToString("\n")
    )
}
