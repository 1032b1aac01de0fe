/*
 * Draws a scrollable spectrum reference with one card per carrier returned by
 * TaiwanBands.getByCarrier. Each card holds LTE band rows, LTE spectrum-block rows when a lock
 * plan exists, NR rows when profiles exist, and WCDMA rows for CHT only. SpectrumPage reduces the
 * snapshot once into three sets of serving channel numbers (EARFCN, NR-ARFCN, UARFCN). A row is
 * highlighted when its card's carrier equals the snapshot's carrier and one of its channels is in
 * the matching set. A null snapshot gives empty sets, so nothing is highlighted.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The colours of one carrier's table: its accent, dimmed, over the page's card colour. */
private fun carrierTableTheme(carrier: Carrier): CarrierTableTheme =
    CarrierTableTheme(header = Color(carrier.accent).copy(alpha = 0.35f), cell = Color(0xFF0D1528))

/**
 * The SPECTRUM page: for each carrier, its LTE bands and spectrum blocks, NR bands and (CHT only)
 * WCDMA carriers. The rows that hold the current serving cell of [snapshot] are highlighted.
 */
@Composable
internal fun SpectrumPage(snapshot: NetworkSnapshot?, modifier: Modifier = Modifier) {
    // Serving channels of the shown SIM: the LTE primary, registered NR cells and active WCDMA cells.
    val servingEarfcns = snapshot?.cells.orEmpty().filter { it.role == CellRole.PRIMARY }.map { it.raw.earfcn }.toSet()
    // An NR cell counts as serving when it is registered, and only its NR-ARFCN is kept, so an NR
    // profile lights up only when its single nrarfcn equals a registered cell's.
    val servingNrArfcns = snapshot?.allNrCells.orEmpty().filter { it.isRegistered }.map { it.nrarfcn }.toSet()
    // WCDMA cells count only in the ACTIVE role and are matched by UARFCN alone.
    val servingUarfcns = snapshot?.wcdmaCells.orEmpty().filter { it.role == WcdmaCellRole.ACTIVE }.map { it.raw.uarfcn }.toSet()
    Column(
        modifier
            .fillMaxSize()
            .background(AppBackground)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Text("頻譜資訊", color = Bright, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text("各電信業者的 LTE、NR 與 WCDMA 頻段；目前連線的頻段以醒目顏色標示。", color = Muted, fontSize = 13.sp)
        // Cards appear in the order getByCarrier yields its carrier and band pairs, and every
        // carrier gets a card whether or not it is serving.
        TaiwanBands.getByCarrier().forEach { (carrier, bands) ->
            val theme = carrierTableTheme(carrier)
            // Only the snapshot's own carrier can be serving; TSTAR and TWM share their tables.
            val isServingCarrier = snapshot?.carrier == carrier
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(theme.cell, RoundedCornerShape(12.dp))
                    .padding(bottom = 8.dp)
            ) {
                Text(
                    carrier.displayName,
                    Modifier
                        .fillMaxWidth()
                        .background(theme.header, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Bright,
                    fontWeight = FontWeight.Bold
                )
                SpectrumSectionTitle("LTE")
                // The columns are the label, the LTE band with " TDD" appended for TDD bands, and
                // the EARFCNs sorted ascending and joined by "/", so 300 and 100 show as
                // "100/300". The bandwidth column comes from the first EARFCN in the band's own
                // unsorted order for which bandwidthMhz returns a value, and shows "-" when none
                // does.
                bands.forEach { band ->
                    SpectrumRow(
                        listOf(
                            band.label,
                            band.lteBand + if (band.isTdd) " TDD" else "",
                            band.earfcns.sorted().joinToString("/"),
                            band.earfcns.firstNotNullOfOrNull { TaiwanBands.bandwidthMhz(carrier, it) }?.let { "$it MHz" } ?: "-"
                        ),
                        highlighted = isServingCarrier && band.earfcns.any { it in servingEarfcns },
                        accent = Color(carrier.accent)
                    )
                }
                // The lock plan is looked up by the carrier's first PLMN; with no plan the whole
                // block section is left out. A block is serving when its earfcn or its
                // alternateEarfcn is in the set, and a null alternate compares as not serving
                // because of the == true check.
                TaiwanLteLockPlans.forSimPlmn(carrier.plmns.first())?.let { plan ->
                    SpectrumSectionTitle("LTE 頻譜區塊")
                    plan.blocks.forEach { block ->
                        SpectrumRow(
                            listOf(block.frequency, block.bandLabel, block.channelLabel, "${block.bandwidthMhz} MHz"),
                            highlighted = isServingCarrier && (block.earfcn in servingEarfcns || block.alternateEarfcn?.let { it in servingEarfcns } == true),
                            accent = Color(carrier.accent)
                        )
                    }
                }
                val nrProfiles = TaiwanNrBands.profilesFor(carrier)
                // The NR heading is drawn only when there is at least one profile, so carriers
                // without NR show no empty section.
                if (nrProfiles.isNotEmpty()) {
                    SpectrumSectionTitle("NR")
                    // The fourth cell is an empty string for profiles that are not secondary-only,
                    // which keeps four equal-width columns aligned with the other rows.
                    nrProfiles.forEach { profile ->
                        SpectrumRow(
                            listOf(
                                "n${profile.bandNumber}",
                                "${profile.bandwidthMhz} MHz",
                                profile.nrarfcn.toString(),
                                if (profile.secondaryOnly) "僅次載波" else ""
                            ),
                            highlighted = isServingCarrier && profile.nrarfcn in servingNrArfcns,
                            accent = Color(carrier.accent)
                        )
                    }
                }
                // WCDMA rows come only from the fixed CHT list, so no other carrier's card has
                // this section.
                if (carrier == Carrier.CHT) {
                    SpectrumSectionTitle("WCDMA")
                    TaiwanWcdmaBands.cht.forEach { band ->
                        SpectrumRow(
                            listOf(band.label, band.band, band.uarfcn.sorted().joinToString("/"), "${band.bandwidthMhz} MHz"),
                            highlighted = isServingCarrier && band.uarfcn.any { it in servingUarfcns },
                            accent = Color(carrier.accent)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SpectrumSectionTitle(text: String) {
    // The 12 dp start padding matches the horizontal padding of SpectrumRow, so headings line up
    // with the first column.
    Text(text, Modifier.padding(start = 12.dp, top = 10.dp, bottom = 4.dp), color = Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** One table row of equal-width cells; the serving row is drawn in the carrier's accent. */
@Composable
private fun SpectrumRow(cells: List<String>, highlighted: Boolean, accent: Color) {
    // A highlighted row gets the accent at 22 % alpha as its background, and its text is drawn in
    // the full accent and bold.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (highlighted) accent.copy(alpha = 0.22f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        // Every cell has weight 1, so cells split the width evenly regardless of text length; with
        // four cells, each gets a quarter.
        cells.forEach { cell ->
            Text(
                cell,
                Modifier.weight(1f),
                color = if (highlighted) accent else Bright,
                fontSize = 14.sp,
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
