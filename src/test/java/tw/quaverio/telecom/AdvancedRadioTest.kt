package tw.quaverio.telecom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedRadioTest {
    @Test
    fun parsesAPhysicalChannelLineOfTheDefaultSim() {
        val dump = """
            mDefaultSubId=3
            mDefaultPhoneId=1
            Phone Id=0
              mPhysicalChannelConfigs=[{mConnectionStatus=PrimaryServing,mNetworkType=LTE,mDownlinkChannelNumber=500,mBand=1}]
            Phone Id=1
              mPhysicalChannelConfigs=[{mConnectionStatus=PrimaryServing,mCellBandwidthDownlinkKhz=15000,mCellBandwidthUplinkKhz=15000,mNetworkType=LTE,mFrequencyRange=1,mDownlinkChannelNumber=1275,mUplinkChannelNumber=19275,mContextIds=[1],mPhysicalCellId=101,mBand=3}, {mConnectionStatus=SecondaryServing,mCellBandwidthDownlinkKhz=7000,mNetworkType=13,mDownlinkChannelNumber=9560,mPhysicalCellId=600}, {mConnectionStatus=2,mCellBandwidthDownlinkKhz=100000,mNetworkType=NR,mDownlinkChannelNumber=643334,mPhysicalCellId=520,mBand=78}, {mConnectionStatus=PrimaryServing,mNetworkType=GSM,mBand=8}, {mConnectionStatus=None,mNetworkType=LTE,mBand=3}]
            local logs:
              mDefaultSubId=4
        """.trimIndent()

        assertEquals(1, ModemChannelParser.defaultPhoneId(dump, 3))
        assertNull(ModemChannelParser.defaultPhoneId(dump, 4))
        val line = ModemChannelParser.physicalLine(dump, 1)!!
        assertEquals(
            listOf(
                ModemChannel("LTE", true, 3, 1275, 101, 15_000),
                // band from the EARFCN; 7 MHz and PCI 600 are out of range for LTE
                ModemChannel("LTE", false, 28, 9560, null, null),
                ModemChannel("NR", false, 78, 643334, 520, 100_000),
            ),
            ModemChannelParser.parse(line),
        )
        // an EARFCN outside the reported band is dropped, the band kept
        assertEquals(
            listOf(ModemChannel("LTE", true, 3, null, null, null)),
            ModemChannelParser.parse("[{mConnectionStatus=1,mNetworkType=LTE,mDownlinkChannelNumber=500,mBand=3}]"),
        )
    }

    @Test
    fun lteLockPlanTogglesAndInvertsWholeBands() {
        val cht = TaiwanLteLockPlans.forSimPlmn("46692")!!
        assertEquals(Carrier.CHT, cht.carrier)
        assertNull(TaiwanLteLockPlans.forSimPlmn("46699"))

        val band3 = cht.toggle(emptySet(), 1400)
        assertEquals(setOf(1400, 1750), band3)
        val band3And8 = cht.toggle(band3, 3750)
        assertEquals(setOf(1400, 1750, 3650, 3750), band3And8)
        assertEquals(setOf(3650, 3750), cht.toggle(band3And8, 1750))
        assertEquals(band3And8, cht.toggle(band3And8, 12345))

        assertEquals(setOf(3650, 3750, 500, 3050, 3400), cht.invert(setOf(1400)))
        assertEquals(cht.allIds, cht.invert(emptySet()))

        assertEquals(LteLockTarget(setOf(3, 8)), cht.target(band3And8))
        assertNull(cht.target(setOf(999)))

        assertEquals(LteLockTarget(setOf(3), 1275), lteEarfcnTarget(" 1275 ", setOf(3, 28)))
        assertNull(lteEarfcnTarget("1275", setOf(1)))
        assertNull(lteEarfcnTarget("12a5", setOf(3)))
    }
}
