/*
 * Drives NetworkEventEvaluator with a series of one-cell LTE snapshots and checks which events
 * each step yields. The evaluator compares each snapshot with the one before it, so the calls must
 * run in order. The first call only sets the baseline, and each later call is judged against the
 * previous one.
 */
package tw.quaverio.telecom

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkEventsTest {
    /**
     * Builds a serving-cell snapshot where only the ECI, TAC and timing advance vary, so any
     * difference in events can come only from these three values.
     */
    private fun lteSnapshot(eci: Long, tac: Int, timingAdvance: Int?): NetworkSnapshot {
        val raw = RawLteCell(
            earfcn = 1750, pci = 100, eci = eci, tac = tac, bandwidthKhz = 20_000,
            rsrp = -90, rsrq = -10, snrTenthDb = 100, timingAdvance = timingAdvance,
            isRegistered = true, connectionStatus = 1,
        )
        return NetworkSnapshot(
            carrier = Carrier.CHT, plmn = "46692", operatorName = "Chunghwa", isInService = true,
            rat = RadioAccessTechnology.LTE,
            cells = listOf(DisplayCell(raw, CellRole.PRIMARY, TaiwanBands.find(Carrier.CHT, 1750))),
            allLteCells = listOf(raw), allNrCells = emptyList(), isLteAdvanced = false, isNrNsa = false,
            hasNrUpperLayerIndicator = false, isDcNrRestricted = false, has5gIndicatorContext = false,
            serviceCellBandwidthsKhz = listOf(20_000), nrComponentBandwidthsKhz = emptyList(), debugReport = "",
        )
    }

    @Test
    fun handoverWithTimingAdvanceAndTacChangeGiveHandoverAndTau_withoutTimingAdvanceAReselection() {
        val evaluator = NetworkEventEvaluator()
        // the first snapshot only sets the baseline
        assertEquals(emptyList<NetworkEvent>(), evaluator.evaluate(lteSnapshot(25_601, 1000, 5), 1, now = 1L))

        // 25_601 = 100 × 256 + 1 and 25_857 = 101 × 256 + 1, so the eNB part of the ECI moves 100
        // → 101 while the TAC moves 1000 → 1001. The two events are expected in that order,
        // handover first.
        val moved = evaluator.evaluate(lteSnapshot(25_857, 1001, 3), 1, now = 2L)
        assertEquals(
            listOf(NetworkEventType.LTE_INTER_CELL_HANDOVER, NetworkEventType.LTE_TAU),
            moved.map { it.type },
        )
        assertEquals("eNB 100 -> 101", moved[0].detail)
        assertEquals("TAC 1000 -> 1001", moved[1].detail)
        assertEquals(2L, moved[0].occurredAtMillis)

        // a changed cell without a timing advance is an idle-mode reselection
        val idle = evaluator.evaluate(lteSnapshot(26_113, 1001, null), 1, now = 3L)
        // 26_113 = 102 × 256 + 1 changes the eNB again, but the TAC stays 1001, so no TAU is
        // expected alongside the reselection.
        assertEquals(listOf(NetworkEventType.LTE_CELL_RESELECTION), idle.map { it.type })
    }
}
