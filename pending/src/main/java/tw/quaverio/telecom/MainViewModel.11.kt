package tw.quaverio.telecom

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.delay

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val eventLogRepository = EventLogRepository(application)

    /** Events are appended to the log only while this is true. */
    @Volatile private var licenseAllowsWrites: Boolean = false

    private val neighborSignalHistory = mutableMapOf<NeighborSignalKey, NeighborSignalSample>()
    private val lteMetricHoldHistory = mutableMapOf<LteMetricHoldKey, LteMetricHold>()

    private fun suppressTransientSignalPeaks(
        current: NetworkSnapshot,
        previous: NetworkSnapshot?,
    ): NetworkSnapshot {
        // A previous snapshot on another PLMN is ignored, so every -44 RSRP or -3 RSRQ after a
        // network change counts as a peak.
        val comparablePrevious = previous?.takeIf { it.plmn == current.plmn }
        val previousLte = comparablePrevious?.allLteCells.orEmpty().associateBy(::lteSignalIdentity)
        val allLteCells = current.allLteCells.map { cell ->
            suppressTransientPeak(cell, previousLte[lteSignalIdentity(cell)])
        }
        // Display and scan cells take the adjusted LTE values by identity; cells with no match
        // keep their own raw values.
        val allLteByIdentity = allLteCells.associateBy(::lteSignalIdentity)
        val previousNr = comparablePrevious?.allNrCells.orEmpty().associateBy(::nrSignalIdentity)
        val allNrCells = current.allNrCells.map { cell ->
            suppressTransientPeak(cell, previousNr[nrSignalIdentity(cell)])
        }

        return current.copy(
            cells = current.cells.map { cell ->
                val stableRaw = allLteByIdentity[lteSignalIdentity(cell.raw)]
                if (stableRaw == null) cell else cell.copy(raw = stableRaw)
            },
            allLteCells = allLteCells,
            allNrCells = allNrCells,
            nearbyScanCells = current.nearbyScanCells.map { cell ->
                val stableRaw = allLteByIdentity[lteSignalIdentity(cell.raw)]
                if (stableRaw == null) cell else cell.copy(raw = stableRaw)
            },
        )
    }

    // An RSRP of -44 or an RSRQ of -3 is dropped unless the previous RSRP was already in -60..-45.
    private fun suppressTransientPeak(
        current: RawLteCell,
        previous: RawLteCell?,
    ): RawLteCell = current.copy(
        rsrp = current.rsrp.takeUnless { value ->
            value == -44 && !rsrpWasAlreadyVeryStrong(previous)
        },
        rsrq = current.rsrq.takeUnless { value ->
            value == -3 && !rsrpWasAlreadyVeryStrong(previous)
        },
    )

    private fun suppressTransientPeak(
        current: RawNrCell,
        previous: RawNrCell?,
    ): RawNrCell = current.copy(
        ssRsrp = current.ssRsrp.takeUnless { value ->
            value == -44 && !ssRsrpWasAlreadyVeryStrong(previous)
        },
        ssRsrq = current.ssRsrq.takeUnless { value ->
            value == -3 && !ssRsrpWasAlreadyVeryStrong(previous)
        },
    )

    private fun rsrpWasAlreadyVeryStrong(value: RawLteCell?): Boolean {
        val rsrp = value?.rsrp ?: return false
        // The range stops at -45, so a previous -44 does not count and repeated -44 readings keep
        // being dropped.
        return rsrp in -60..-45
    }

    private fun ssRsrpWasAlreadyVeryStrong(value: RawNrCell?): Boolean {
        val ssRsrp = value?.ssRsrp ?: return false
        return ssRsrp in -60..-45
    }

    private fun retainBrieflyUnavailableLteMetrics(
        current: NetworkSnapshot,
        subscriptionId: Int?,
    ): NetworkSnapshot {
        // The key includes the subscription id, so the same cell seen on two subscriptions keeps
        // separate history.
        val seen = mutableSetOf<LteMetricHoldKey>()
        val allCells = current.allLteCells.map { raw ->
            val key = LteMetricHoldKey(subscriptionId, lteSignalIdentity(raw))
            seen += key
            val previous = lteMetricHoldHistory[key] ?: LteMetricHold()

            val retained = raw.copy(
                rsrp = previous.retainRsrp(raw.rsrp),
                rsrq = previous.retainRsrq(raw.rsrq),
            )
            // The history gets the incoming readings, not the retained ones.
            lteMetricHoldHistory[key] = previous.next(raw.rsrp, raw.rsrq)
            retained
        }
        // Cells missing from this snapshot lose their hold state; if they return, they start from
        // a fresh LteMetricHold.
        lteMetricHoldHistory.keys.retainAll(seen)
        val allByIdentity = allCells.associateBy(::lteSignalIdentity)

        return current.copy(
            cells = current.cells.map { display ->
                val retained = allByIdentity[lteSignalIdentity(display.raw)]
                if (retained == null) display else display.copy(raw = retained)
            },
            allLteCells = allCells,
            nearbyScanCells = current.nearbyScanCells.map { scan ->
                val retained = allByIdentity[lteSignalIdentity(scan.raw)]
                if (retained == null) scan else scan.copy(raw = retained)
            },
        )
    }

    private fun lteSignalIdentity(cell: RawLteCell): LteSignalIdentity =
        LteSignalIdentity(cell.earfcn, cell.pci, cell.eci, cell.tac)

    private fun nrSignalIdentity(cell: RawNrCell): NrSignalIdentity =
        NrSignalIdentity(cell.nrarfcn, cell.pci)

    // Neighbor cells whose RSRP and RSRQ stay unchanged for three samples in a row are hidden.
    private fun hideStaleNeighbors(
        current: NetworkSnapshot,
        subscriptionId: Int?,
    ): NetworkSnapshot {
        val seen = mutableSetOf<NeighborSignalKey>()
        val cells = current.cells.filter { cell ->
            if (cell.role != CellRole.NEIGHBOR) return@filter true

            val key = NeighborSignalKey(
                subscriptionId = subscriptionId,
                earfcn = cell.raw.earfcn,
                pci = cell.raw.pci,
                eci = cell.raw.eci,
                tac = cell.raw.tac,
            )
            seen += key
            val previous = neighborSignalHistory[key]
            val unchangedCount = if (
                previous != null &&
                previous.rsrp == cell.raw.rsrp &&
                previous.rsrq == cell.raw.rsrq
            ) {
                previous.unchangedCount + 1
            } else {
                1
            }
            neighborSignalHistory[key] = NeighborSignalSample(
                rsrp = cell.raw.rsrp,
                rsrq = cell.raw.rsrq,
                unchangedCount = unchangedCount,
            )
            // Identical readings give counts 1, 2, 3, so the neighbor is hidden from the third
            // sample on. Non-neighbor cells are always kept.
            unchangedCount < 3
        }
        // A neighbor that drops out and returns restarts its count at 1.
        neighborSignalHistory.keys.retainAll(seen)
        return current.copy(cells = cells)
    }

    /**
     * Append an event to the on-disk log. Silently a no-op while writes
     * are not allowed.
     */
    private fun appendEvent(
        type: NetworkEventType,
        now: Long = System.currentTimeMillis(),
        detail: String = "",
    ) {
        // Events arriving while writes are off are dropped, not queued.
        if (!licenseAllowsWrites) return
        eventLogRepository.append(NetworkEvent(type = type, timestampMillis = now, detail = detail))
    }

    private class TransferRateLimiter(megabitsPerSecond: Int?) {
        // 1 Mbit/s is 125,000 bytes per second.
        private val bytesPerSecond = megabitsPerSecond?.let { it.toLong() * 125_000L }
        private val startedAtNanos = System.nanoTime()
        private var scheduledBytes = 0L

        suspend fun awaitNextBlock(byteCount: Int) {
            // A null rate means no limit, and no bytes are counted.
            val rate = bytesPerSecond ?: return
            scheduledBytes += byteCount
            // The pace is cumulative from construction, so a slow block is made up by shorter
            // waits later. At 10 Mbit/s (1,250,000 bytes/s), 2,500,000 scheduled bytes target 2 s
            // elapsed.
            val targetElapsedNanos = scheduledBytes * 1_000_000_000L / rate
            val waitNanos = targetElapsedNanos - (System.nanoTime() - startedAtNanos)
            // Rounds the wait up to whole milliseconds so a block never starts early; a 1 ns
            // shortfall becomes a 1 ms delay.
            if (waitNanos > 0) delay((waitNanos + 999_999L) / 1_000_000L)
        }
    }
}
