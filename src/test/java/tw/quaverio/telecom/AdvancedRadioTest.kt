/*
 * Robolectric tests cover three areas: parsing a telephony dump to find the default SIM's physical
 * channel configs, Taiwan LTE lock plans that group lock IDs by band, and the radio repository's
 * behaviour when the Shizuku binder never arrives. The repository test reads results only through
 * `state.value`. It idles the main looper first, so queued main-thread work has run before each
 * check.
 */
package tw.quaverio.telecom

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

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

        // Subscription 3 resolves to `mDefaultPhoneId` 1. The `mDefaultSubId=4` line under "local
        // logs:" must not count, so subscription 4 resolves to null.
        assertEquals(1, ModemChannelParser.defaultPhoneId(dump, 3))
        assertNull(ModemChannelParser.defaultPhoneId(dump, 4))
        // Picks the config line from the `Phone Id=1` block, not the one from Phone 0. The `!!`
        // fails the test if no line is found.
        val line = ModemChannelParser.physicalLine(dump, 1)!!
        // Of the five entries, only three are kept: the GSM entry and the `None`-status entry are
        // dropped. Status `2` is read as non-primary, and network type `13` is read as LTE.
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

        // Toggling one ID brings in its whole band: 1400 adds 1750 (band 3), and 3750 adds 3650
        // (band 8).
        val band3 = cht.toggle(emptySet(), 1400)
        assertEquals(setOf(1400, 1750), band3)
        val band3And8 = cht.toggle(band3, 3750)
        assertEquals(setOf(1400, 1750, 3650, 3750), band3And8)
        // Removing 1750 removes band 3 completely, not just that one ID.
        assertEquals(setOf(3650, 3750), cht.toggle(band3And8, 1750))
        // An ID that is not in the plan leaves the set unchanged.
        assertEquals(band3And8, cht.toggle(band3And8, 12345))

        // Invert works on whole bands. Selecting only 1400 still excludes 1750, so only the other
        // five IDs come back.
        assertEquals(setOf(3650, 3750, 500, 3050, 3400), cht.invert(setOf(1400)))
        assertEquals(cht.allIds, cht.invert(emptySet()))

        // `target` turns the selected IDs into their band numbers. It returns null when none of
        // the IDs is known.
        assertEquals(LteLockTarget(setOf(3, 8)), cht.target(band3And8))
        assertNull(cht.target(setOf(999)))

        // The input is trimmed, and EARFCN 1275 gives band 3, which is in the allowed set. If the
        // band is not allowed, or the text is not all digits, the result is null.
        assertEquals(LteLockTarget(setOf(3), 1275), lteEarfcnTarget(" 1275 ", setOf(3, 28)))
        assertNull(lteEarfcnTarget("1275", setOf(1)))
        assertNull(lteEarfcnTarget("12a5", setOf(3)))
    }

    /** No Shizuku app here: its binder never arrives. */
    @Test
    fun withoutTheShizukuBinderItReportsNotConnectedAndRefusesALock() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A device in the band catalogue, so only the missing connection can refuse the lock.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-S9310")
        val repository = AdvancedRadioRepository.get(context)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("尚未啟用 Shizuku", repository.state.value.status)

        // With no Shizuku app installed, the call launches an activity whose data is the download
        // page. The shadow's next started activity exposes it.
        repository.enableAndOpenManager()
        assertEquals(
            Uri.parse("https://shizuku.rikka.app/download/"),
            shadowOf(context as Application).nextStartedActivity.data,
        )
        // Without a binder the status becomes the "start the service" prompt, and `connected`
        // stays false.
        repository.refreshConnection()
        assertEquals("請在 Shizuku 啟動服務，再返回此頁", repository.state.value.status)
        assertFalse(repository.state.value.connected)

        // `applyLock` finishes asynchronously, so the test polls until `busy` clears and a lock
        // message appears.
        repository.applyLock(subId = 1, bands = setOf(3))
        idleUntil { !repository.state.value.busy && repository.state.value.operationMessage?.startsWith("鎖頻") == true }
        assertEquals("鎖頻未成功：Shizuku 尚未連接。未送出新的鎖頻指令。", repository.state.value.operationMessage)
        assertEquals(1, repository.state.value.operationSubscriptionId)
        // A refused lock records no lock and stores neither a `backup_1` nor a `bands_1`
        // preference for subscription 1.
        assertTrue(repository.state.value.locks.isEmpty())
        val prefs = context.getSharedPreferences("advanced_radio", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("backup_1") || prefs.contains("bands_1"))

        // LTE-A and NSA are true and two bandwidths are set, so that any stripping done by
        // `decorate` shows up.
        val snapshot = NetworkSnapshot(
            carrier = Carrier.CHT,
            plmn = "46692",
            operatorName = "中華電信",
            isInService = true,
            rat = RadioAccessTechnology.LTE,
            cells = emptyList(),
            allLteCells = listOf(RawLteCell(0, 1275, 101, 1L, 1, 15_000, -90, -10, 100, 2, true, 1)),
            allNrCells = emptyList(),
            isLteAdvanced = true,
            isNrNsa = true,
            hasNrUpperLayerIndicator = false,
            isDcNrRestricted = false,
            has5gIndicatorContext = false,
            serviceCellBandwidthsKhz = listOf(15_000, 20_000),
            nrComponentBandwidthsKhz = emptyList(),
            debugReport = "",
        )
        // Raw mode off and no lock: only the subscription is stamped.
        assertEquals(snapshot.copy(radioSubscriptionId = 7), runBlocking { repository.decorate(snapshot, 7) })
        // Raw mode on: modem mode with the not-connected status and nothing inferred.
        repository.setRawEnabled(true)
        // With raw mode on, `decorate` switches to direct-modem mode. It clears the inferred LTE-A
        // and NSA flags and the service bandwidths, because no modem data is available.
        val raw = runBlocking { repository.decorate(snapshot, 7) }
        assertEquals(7, raw.radioSubscriptionId)
        assertTrue(raw.directModemMode)
        assertEquals("Shizuku 未連接；目前不顯示推測載波", raw.directModemMessage)
        assertFalse(raw.isLteAdvanced)
        assertFalse(raw.isNrNsa)
        assertTrue(raw.serviceCellBandwidthsKhz.isEmpty())
        repository.setRawEnabled(false)
        repository.disable()
    }

    /**
     * Polls at most 500 times. Each round idles the main looper, checks the condition, then sleeps
     * 10 ms, so the wait is capped at about five seconds plus idle time before the test fails.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }
}
