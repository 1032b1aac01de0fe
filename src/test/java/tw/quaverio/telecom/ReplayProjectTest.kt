/*
 * Round-trips a replay project through ReplayProjectCodec and the gzip ReplayProjectArchive and
 * checks that frames, map samples and speed samples come back equal. Encoding runs codec then
 * archive; decoding runs in reverse, archive first, then codec.
 */
package tw.quaverio.telecom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplayProjectTest {
    @Test
    fun projectSurvivesTheGzipArchiveWithFramesMapAndSpeedSamples() {
        val raw = RawLteCell(
            earfcn = 1750, pci = 100, eci = 25_601, tac = 1000, bandwidthKhz = 20_000,
            rsrp = -90, rsrq = -10, snrTenthDb = 100, timingAdvance = 5,
            isRegistered = true, connectionStatus = 1,
        )
        // The same one-cell LTE snapshot shape as NetworkEventsTest builds; both frames share it
        // and differ only in time and RRC status.
        val snapshot = NetworkSnapshot(
            carrier = Carrier.CHT, plmn = "46692", operatorName = "Chunghwa", isInService = true,
            rat = RadioAccessTechnology.LTE,
            cells = listOf(DisplayCell(raw, CellRole.PRIMARY, TaiwanBands.find(Carrier.CHT, 1750))),
            allLteCells = listOf(raw), allNrCells = emptyList(), isLteAdvanced = false, isNrNsa = false,
            hasNrUpperLayerIndicator = false, isDcNrRestricted = false, has5gIndicatorContext = false,
            serviceCellBandwidthsKhz = listOf(20_000), nrComponentBandwidthsKhz = emptyList(), debugReport = "",
        )
        // Listed newest first, at 2 000 ms then 1 000 ms, so the decoded order shows whether the
        // codec sorts by capture time.
        val frames = listOf(
            ReplayFrame(2_000L, 1, snapshot, RrcDisplayStatus.CONNECTED, isNonDataSim = false, snrSupported = true),
            ReplayFrame(1_000L, 1, snapshot, RrcDisplayStatus.UNAVAILABLE, isNonDataSim = false, snrSupported = true),
        )
        val map = listOf(
            LocationTrackSample(1_500L, 1, 25.03, 121.56, 12.0, 8f, 90f, 30f, "B03", 1750, 100, -90),
        )
        val speed = listOf(NetworkSpeedSample(1_200L, 1_000_000L, 200_000L, 1))

        val bytes = ReplayProjectArchive.encode(ReplayProjectCodec.encode(frames, map, emptyList(), speed))
        assertTrue(ReplayProjectArchive.isArchived(bytes))
        val decoded = ReplayProjectCodec.decodeProject(ReplayProjectArchive.decode(bytes))

        // frames come back sorted by capture time
        assertEquals(frames.reversed(), decoded.frames)
        assertEquals(map, decoded.mapSamples)
        assertEquals(speed, decoded.networkSpeedSamples)

        // a project without frames is refused
        assertThrows(IllegalArgumentException::class.java) {
            ReplayProjectCodec.decodeProject(ReplayProjectCodec.encode(emptyList()))
        }
    }
}
