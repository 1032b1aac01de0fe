/*
 * Tests telephony reading and cell classification against Robolectric's telephony shadows.
 * seedChtLteCells fills the subscription, operator, service-state and cell-info shadows.
 * runWithMainLooper then runs TelephonyReader.read on a worker thread while the test thread idles
 * the main looper, and the first test checks the carrier, PLMN, RAT, roles, band, eNB and
 * subscription of the result. The other tests call CellClassifier.classify directly on RawLteCell
 * lists built by lte, with no shadows involved.
 */
package tw.quaverio.telecom

import android.content.Context
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ServiceStateBuilder
import org.robolectric.shadows.ShadowSubscriptionManager
import kotlin.concurrent.thread

/**
 * Seeds Robolectric's telephony shadows with one CHT SIM (subscription 1) camped on a B3 primary
 * (EARFCN 1750, eNB 100, TAC 1000, PCI 100) with a B8 secondary.
 */
internal fun seedChtLteCells(context: Context) {
    val subscriptions = context.getSystemService(SubscriptionManager::class.java)
    // There is exactly one active subscription, id 1 in slot 0, and its MCC and MNC join to the
    // 46692 set as operator below.
    shadowOf(subscriptions).setActiveSubscriptionInfoList(
        listOf(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setMcc("466").setMnc("92").buildSubscriptionInfo(),
        ),
    )
    ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
    val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
    telephony.setNetworkOperator("46692")
    telephony.setSimOperator("46692")
    telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
    // The widths list the primary's 20 MHz first and the secondary's 10 MHz second, matching the
    // widths given to the two cells below.
    telephony.setServiceState(
        ServiceStateBuilder.newBuilder()
            .setVoiceRegState(ServiceState.STATE_IN_SERVICE)
            .setDataRegState(ServiceState.STATE_IN_SERVICE)
            .setCellBandwidths(intArrayOf(20_000, 10_000))
            .build(),
    )
    // The cell ID 25_601 is 100 × 256 + 1, so eNB 100 and cell 1. Only the primary-serving status
    // also marks a cell registered.
    fun cell(earfcn: Int, bandwidthKhz: Int, status: Int, rsrp: Int) = CellInfoLteBuilder.newBuilder()
        .setRegistered(status == CellInfo.CONNECTION_PRIMARY_SERVING)
        .setCellConnectionStatus(status)
        .setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setMcc("466").setMnc("92").setCi(25_601).setPci(100)
                .setTac(1000).setEarfcn(earfcn).setBandwidth(bandwidthKhz).build(),
        )
        .setCellSignalStrength(
            CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(120)
                .setTimingAdvance(4).build(),
        )
        .build()
    telephony.setCallbackCellInfos(
        listOf(
            cell(1750, 20_000, CellInfo.CONNECTION_PRIMARY_SERVING, -85),
            cell(3650, 10_000, CellInfo.CONNECTION_SECONDARY_SERVING, -95),
        ),
    )
}

/** Runs a suspend call off the main thread while the test thread drives the main looper. */
internal fun <T> runWithMainLooper(block: suspend () -> T): T {
    // The worker writes this and the test thread reads it only after isAlive turns false.
    // runCatching carries a failure out of block, so getOrThrow rethrows it on the test thread.
    var result: Result<T>? = null
    val worker = thread { result = runCatching { runBlocking { block() } } }
    // Idling the main looper every 10 ms runs whatever the call has posted there, so a call that
    // waits on a main-thread callback can still finish.
    while (worker.isAlive) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return result!!.getOrThrow()
}

@RunWith(RobolectricTestRunner::class)
class TelephonyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun readerGivesServingCellBandAndCarrierFromTheTelephonyShadows() {
        seedChtLteCells(context)
        // The argument 1 is the seeded subscription id, which radioSubscriptionId is checked
        // against below.
        val snapshot = runWithMainLooper { TelephonyReader(context).read(1) }

        assertEquals(Carrier.CHT, snapshot.carrier)
        assertEquals("46692", snapshot.plmn)
        assertEquals(RadioAccessTechnology.LTE, snapshot.rat)
        val primary = snapshot.cells.single { it.role == CellRole.PRIMARY }
        assertEquals(1750, primary.raw.earfcn)
        assertEquals("B03", primary.bandDisplay)
        // 25_601 / 256 = 100, the eNB part of the seeded cell ID.
        assertEquals(100L, StationResolver.from(primary, snapshot.carrier)?.enb)
        assertEquals(3650, snapshot.cells.single { it.role == CellRole.SECONDARY_1 }.raw.earfcn)
        assertEquals(1, snapshot.radioSubscriptionId)
    }

    /**
     * Status follows the CellInfo connection constants (0 none, 1 primary, 2 secondary), and only
     * status 1 sets isRegistered.
     */
    private fun lte(earfcn: Int, pci: Int, bandwidthKhz: Int, status: Int, rsrp: Int) = RawLteCell(
        earfcn = earfcn, pci = pci, eci = 25_601, tac = 1000, bandwidthKhz = bandwidthKhz,
        rsrp = rsrp, rsrq = -10, snrTenthDb = 100, timingAdvance = 4,
        isRegistered = status == 1, connectionStatus = status,
    )

    @Test
    fun classifierAssignsPrimaryAndSecondariesOfAChtCaCombination() {
        // The input is not in role order, so roles cannot come from list position: 1750 is the
        // only registered cell, and the first reported width, 20 MHz, belongs to it.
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
        // same-PCI cells matching the reported bandwidths become S1/S2 in the order of those
        // bandwidths (10 MHz, then 20 MHz); a cell of another PCI stays a neighbour
        assertEquals(CellRole.SECONDARY_1, roles[3650])
        assertEquals(CellRole.SECONDARY_2, roles[3050])
        assertEquals(CellRole.NEIGHBOR, roles[500])
        assertEquals("B03", cells.first { it.role == CellRole.PRIMARY }.bandDisplay)
    }

    @Test
    fun classifierKeepsTheRegisteredCellPrimaryOnAForeignNetwork() {
        // a reported secondary (status 2) with the stronger signal stays S1 behind the primary
        val cells = CellClassifier.classify(
            carrier = Carrier.UNKNOWN,
            input = listOf(lte(1300, 20, 20_000, 2, -80), lte(100, 10, 20_000, 1, -95)),
            registeredPlmn = "44010",
        )
        val roles = cells.associate { it.raw.earfcn to it.role }
        // The status-1 cell at -95 is primary although the status-2 cell is 15 dB stronger.
        assertEquals(CellRole.PRIMARY, roles[100])
        assertEquals(CellRole.SECONDARY_1, roles[1300])
    }
}
