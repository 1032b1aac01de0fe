/*
 * Shows the serving LTE base station of a snapshot. It finds the primary cell, resolves its
 * station with StationResolver and matches that station against the stored stations by RAT, PLMN
 * and eNB to choose a position estimate. The estimate's sectors are drawn as wedges on a Canvas
 * over a backdrop image, with the serving PCI in the carrier's accent, and are then listed as
 * text. The snapshot's cells are split into serving and neighbour RSRP lists. Without a snapshot,
 * a primary cell or a resolved station, only the title and a notice are shown.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The STATION_VISUALIZATION page: the serving LTE station of [snapshot] over the 3D backdrop, its
 * sectors from the stored estimate in [stations] (the serving PCI highlighted), and the RSRP of the
 * serving and neighbour cells.
 */
@Composable
internal fun StationVisualizationPage(
    snapshot: NetworkSnapshot?,
    stations: List<StoredStation>,
    modifier: Modifier = Modifier,
) {
    val primary = snapshot?.cells?.firstOrNull { it.role == CellRole.PRIMARY }
    // The station is null when there is no snapshot; the primary passed in may itself be null.
    val station = snapshot?.let { StationResolver.from(primary, it.carrier) }
    Column(
        modifier
            .fillMaxSize()
            .background(AppBackground)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("基地台視覺化", color = Bright, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        if (snapshot == null || primary == null || station == null) {
            Text("目前沒有可顯示的 LTE 服務基地台", color = Muted, fontSize = 14.sp)
            // Returning from the Column lambda ends its content early, and past this point
            // snapshot, primary and station are known to be non-null.
            return@Column
        }
        val identity = ActiveMapStationIdentity(snapshot.plmn, station.enb, primary.raw.pci)
        // The stored estimate that holds the serving PCI, else the station's first one.
        val estimates = stations
            .firstOrNull { it.rat == RadioAccessTechnology.LTE && it.plmn == identity.plmn && it.enb == identity.enb }
            ?.positionEstimates
            .orEmpty()
        val estimate = estimates.firstOrNull { e -> e.pci == identity.pci || e.sectors.any { it.pci == identity.pci } }
            ?: estimates.firstOrNull()
        // Sectors are sorted by PCI, so wedges are drawn and listed in ascending PCI order; with
        // no estimate the list is empty and no wedge is drawn.
        val sectors = estimate?.sectors.orEmpty().sortedBy { it.pci }
        val accent = Color(snapshot.carrier.accent)

        Text(snapshot.carrier.displayName, color = accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("eNB ${identity.enb}　PCI ${identity.pci}　TAC ${station.tac}", color = Bright, fontSize = 14.sp)
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(16.dp))
        ) {
            Image(
                painterResource(R.drawable.station_visualization_3d_backdrop),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            Canvas(Modifier.fillMaxSize()) {
                // The radius is 42 % of the shorter side: on a 1600×900 canvas it is 378, and the
                // wedges' square bounds start at (422, 72).
                val radius = min(size.width, size.height) * 0.42f
                val topLeft = Offset(center.x - radius, center.y - radius)
                // Each wedge is centred on its bearing (clockwise from north) and fills 80 % of its share.
                val sweep = 360f / maxOf(estimate?.sectorCount ?: 0, sectors.size, 1) * 0.8f
                // drawArc measures angles clockwise from three o'clock, so subtracting 90 puts a
                // bearing of 0 at the top. With sectorCount 3, the sweep is 360/3×0.8 = 96; a
                // sector at 120° starts at 120−90−48 = −18 and spans 96°. The maxOf floor of 1
                // keeps the division defined when there are no sectors.
                sectors.forEach { sector ->
                    drawArc(
                        if (sector.pci == identity.pci) accent.copy(alpha = 0.8f) else Muted.copy(alpha = 0.35f),
                        startAngle = sector.centerDegrees - 90f - sweep / 2,
                        sweepAngle = sweep,
                        useCenter = true,
                        topLeft = topLeft,
                        size = Size(radius * 2, radius * 2),
                    )
                }
                // The dot is drawn after the wedges, so it stays on top at the centre.
                drawCircle(Bright, radius = 6.dp.toPx(), center = center)
            }
        }
        // Without an estimate there are no sectors to draw, so this notice explains why the
        // backdrop is bare.
        if (estimate == null) {
            Text("尚無此基地台的位置推估資料，無法顯示扇區方向", color = Muted, fontSize = 13.sp)
        } else {
            Text("扇區", color = Bright, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            sectors.forEach { sector ->
                val serving = sector.pci == identity.pci
                Text(
                    "PCI ${sector.pci}　${sector.centerDegrees.roundToInt()}°" + if (serving) "　服務中" else "",
                    color = if (serving) accent else Muted,
                    fontSize = 14.sp,
                )
            }
        }
        // partition puts NEIGHBOR cells first and every other role into serving, so the serving
        // heading is always shown, even when that list is empty.
        val (neighbours, serving) = snapshot.cells.partition { it.role == CellRole.NEIGHBOR }
        Text("服務細胞 RSRP", color = Bright, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        serving.forEach { CellRsrpRow(it) }
        if (neighbours.isNotEmpty()) {
            Text("鄰近細胞 RSRP", color = Bright, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The neighbour heading and its rows appear only when at least one neighbour cell
            // exists.
            neighbours.forEach { CellRsrpRow(it) }
        }
    }
}

/** One cell: role, band, PCI and RSRP. */
@Composable
private fun CellRsrpRow(cell: DisplayCell) {
    // A null RSRP is shown as "-" rather than a number with a dBm unit.
    Text(
        "${cell.roleDisplay}　${cell.bandDisplay}　PCI ${cell.raw.pci}　${cell.raw.rsrp?.let { "$it dBm" } ?: "-"}",
        color = Muted,
        fontSize = 14.sp,
    )
}
