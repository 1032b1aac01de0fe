/*
 * Tests NetworkAlertEvaluator, which turns each NetworkSnapshot into the alerts whose condition
 * has just become true, and NetworkAlertNotifier, which posts them and may speak them. An
 * evaluator remembers the previous snapshot, so each test feeds one evaluator in order. An alert
 * fires on entering its condition, not while it holds; prime sets that baseline silently and reset
 * forgets it. A repeated nearby-station alert is also held back within a cooldown unless the
 * signal is stronger.
 */
package tw.quaverio.telecom

import android.app.NotificationManager
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NetworkAlertTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A CHT primary cell; EARFCN 1400 is B03, 550 is a retired B01 channel. */
    private fun lte(enb: Long, earfcn: Int = 1400, ta: Int = 10, rsrp: Int = -100) = NetworkSnapshot(
        carrier = Carrier.CHT,
        plmn = "46692",
        operatorName = "中華電信",
        isInService = true,
        rat = RadioAccessTechnology.LTE,
        cells = listOf(
            DisplayCell(
                raw = RawLteCell(
                    earfcn = earfcn, pci = 7, eci = enb * 256 + 11, tac = 12345, bandwidthKhz = 20_000,
                    rsrp = rsrp, rsrq = -15, snrTenthDb = null, timingAdvance = ta,
                    isRegistered = true, connectionStatus = 1,
                ),
                role = CellRole.PRIMARY,
                band = TaiwanBands.find(Carrier.CHT, earfcn),
            )
        ),
        allLteCells = emptyList(),
        allNrCells = emptyList(),
        isLteAdvanced = false,
        isNrNsa = false,
        hasNrUpperLayerIndicator = false,
        isDcNrRestricted = false,
        has5gIndicatorContext = false,
        serviceCellBandwidthsKhz = emptyList(),
        nrComponentBandwidthsKhz = emptyList(),
        debugReport = "",
    )

    /**
     * The same base snapshot switched to NR SA, with one registered NR cell and no LTE display
     * cells.
     */
    private val nrSa = lte(112_001).copy(
        rat = RadioAccessTechnology.NR_SA,
        cells = emptyList(),
        allNrCells = listOf(
            RawNrCell(
                nrarfcn = 643_334, pci = 100, ssRsrp = -80, ssRsrq = -10, ssSinr = 10,
                isRegistered = true, connectionStatus = 1, nci = 0x123456789L, tac = 1234,
            )
        ),
    )

    /**
     * Every alert switch on, with eNB 139,123 as the specified station.
     */
    private val allSwitches = AppSettings(
        notifyNearbyStation = true,
        notifySpecialStation = true,
        notifySpecifiedStation = true,
        specifiedStationEnb = 139_123,
        notifyUnexpectedSignal = true,
        notifyDistantStation = true,
        notifyNrSaConnection = true,
    )

    /**
     * Reduces the alerts to their kinds, so a check only concerns which alerts fired.
     */
    private fun NetworkAlertEvaluator.kinds(snapshot: NetworkSnapshot) =
        evaluate(snapshot, allSwitches).map { it.kind }.toSet()

    @Test
    fun eachKindFiresOnEnteringItsConditionAndNotWhileItHolds() {
        val evaluator = NetworkAlertEvaluator()
        // eNB 112,345 on EARFCN 1400 at the default TA 10 and −100 dBm meets no condition.
        assertEquals(emptySet<NetworkAlertKind>(), evaluator.kinds(lte(112_345)))

        // eNB 139123 is unusual for CHT (second digit 3) and the specified one; EARFCN 550 is retired.
        val near = lte(139_123, earfcn = 550, ta = 1, rsrp = -60)
        assertEquals(
            setOf(
                NetworkAlertKind.NEARBY_STATION,
                NetworkAlertKind.SPECIAL_STATION,
                NetworkAlertKind.SPECIFIED_STATION,
                NetworkAlertKind.UNEXPECTED_SIGNAL,
            ),
            evaluator.kinds(near),
        )
        // The same snapshot again: every condition still holds, so nothing fires.
        assertEquals(emptySet<NetworkAlertKind>(), evaluator.kinds(near))

        val far = lte(112_346, ta = 60)
        val distant = evaluator.evaluate(far, allSwitches).single()
        assertEquals(NetworkAlertKind.DISTANT_STATION, distant.kind)
        // LTE timing advance counts steps of about 78.1 m, so TA 60 is 60 × 78.1 ≈ 4,690 m, shown
        // as about 4.7 km.
        assertTrue(distant.message.contains("eNB 112346") && distant.message.contains("TA 60（約 4.7 公里）"))
        assertEquals(emptySet<NetworkAlertKind>(), evaluator.kinds(far))

        // Only the NR SA alert fires; the distant condition of the previous snapshot has ended
        // without a new alert.
        assertEquals(setOf(NetworkAlertKind.NR_SA_CONNECTION), evaluator.kinds(nrSa))
        assertEquals(emptySet<NetworkAlertKind>(), evaluator.kinds(nrSa))

        // A switch that is off gives nothing.
        assertTrue(NetworkAlertEvaluator().evaluate(near, AppSettings()).isEmpty())
    }

    @Test
    fun throttleSuppressesARepeatedNearbyStationUnlessItGetsStronger() {
        val evaluator = NetworkAlertEvaluator()
        val settings = AppSettings(notifyNearbyStation = true)
        val near = lte(121_777, ta = 1, rsrp = -65)
        val away = lte(121_777, ta = 9, rsrp = -100)
        assertEquals(1, evaluator.evaluate(near, settings).size)
        // Moving away ends the nearby condition, so coming back enters it again.
        assertTrue(evaluator.evaluate(away, settings).isEmpty())
        // Back within the cooldown at the same strength: suppressed.
        assertTrue(evaluator.evaluate(near, settings).isEmpty())
        evaluator.evaluate(away, settings)
        // Still within the cooldown, but −55 dBm is stronger than the −65 dBm of the last alert,
        // so it fires.
        assertEquals(1, evaluator.evaluate(lte(121_777, ta = 1, rsrp = -55), settings).size)
    }

    @Test
    fun primeMakesTheFirstSnapshotSilentAndResetForgetsTheBaseline() {
        val settings = AppSettings(notifySpecifiedStation = true, specifiedStationEnb = 122_222)
        val specified = lte(122_222)
        val evaluator = NetworkAlertEvaluator()
        // prime takes this snapshot as the baseline without returning alerts, so the specified
        // station is not new when evaluated next.
        evaluator.prime(specified, settings)
        assertTrue(evaluator.evaluate(specified, settings).isEmpty())
        evaluator.reset()
        // After reset there is no baseline, so the same snapshot enters the condition again.
        assertEquals(NetworkAlertKind.SPECIFIED_STATION, evaluator.evaluate(specified, settings).single().kind)
    }

    @Test
    fun notifierPostsAMaskedNotificationAndSpeaksOnlyWhenAllowed() {
        ShadowTextToSpeech.reset()
        val manager = context.getSystemService(NotificationManager::class.java)
        val notifier = NetworkAlertNotifier(context)
        val alert = NetworkAlert("specified:46692:139123", NetworkAlertKind.SPECIFIED_STATION, "指定站台提醒", "已連上指定站台 eNB 139123（中華電信）")

        // MASK_THREE replaces the first three of the six eNB digits with asterisks in the posted
        // text, as the checks below show.
        notifier.show(alert, privacyMode = StationIdentityPrivacyMode.MASK_THREE, readContentAloud = false)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("station_alerts", posted.channelId)
        val text = shadowOf(posted).contentText.toString()
        assertTrue(text.contains("eNB ***123"))
        assertFalse(text.contains("139123"))
        // With reading aloud off, no TextToSpeech instance is created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        notifier.show(alert, privacyMode = StationIdentityPrivacyMode.MASK_THREE, readContentAloud = true)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech may wait for the engine's init callback; calling it with SUCCESS releases queued
        // text if nothing has been spoken yet.
        if (tts.spokenTextList.isEmpty()) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The spoken text joins title and message, and speaks the masked eNB as a phrase instead
        // of reading out asterisks.
        assertEquals("指定站台提醒。已連上指定站台 部分遮蔽的站台號碼一二三（中華電信）", tts.spokenTextList.single())
        notifier.release()
    }
}
