package tw.quaverio.telecom

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelephonyTest {
    private fun lte(earfcn: Int, pci: Int, bandwidthKhz: Int, status: Int, rsrp: Int) = RawLteCell(
        earfcn = earfcn, pci = pci, eci = 25_601, tac = 1000, bandwidthKhz = bandwidthKhz,
        rsrp = rsrp, rsrq = -10, snrTenthDb = 100, timingAdvance = 4,
        isRegistered = status == 1, connectionStatus = status,
    )

    @Test
    fun classifierAssignsPrimaryAndSecondariesOfAChtCaCombination() {
        val cells = CellClassifier.classify(
            carrier = Carrier.CHT,
            input = listOf(
                lte(3650, 100, 10_000, 0, -95),
                lte(1750, 100, 20_000, 1, -85),
                lte(500, 300, 20_000, 0, -100),
                lte(3050, 100, 20_000, 0, -90),
            ),
            registeredPlmn = "46692",
            serviceCellBandwidthsKhz = listOf(20_000, 10_000, 20_000),
        )
        val roles = cells.associate { it.raw.earfcn to it.role }
        assertEquals(CellRole.PRIMARY, roles[1750])
        // same-PCI cells matching the reported bandwidths become S1/S2 (stronger first); a cell of
        // another PCI stays a neighbour
        assertEquals(CellRole.SECONDARY_1, roles[3050])
        assertEquals(CellRole.SECONDARY_2, roles[3650])
        assertEquals(CellRole.NEIGHBOR, roles[500])
        assertEquals("B03", cells.first { it.role == CellRole.PRIMARY }.bandDisplay)
    }
}
