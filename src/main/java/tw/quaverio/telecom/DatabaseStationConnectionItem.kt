/*
 * Draws one stored station connection as a single small line in the accent colour, showing its
 * connection time, cell, PCI and primary band. formatDatabaseDateTime formats the time with the
 * Taiwan locale in the device's default time zone.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun LazyItemScope.DatabaseStationConnectionItem(
    items: List<StoredStationConnection>,
    index: Int,
    accent: Color,
) {
    // index must lie within items, or this lookup throws.
    val connection = items[index]
    // One line with soft wrap off and Clip overflow means a long entry is cut at the right edge
    // instead of wrapping or ending in an ellipsis.
    Text(
        text = "${formatDatabaseDateTime(connection.connectedAtMillis)}  Cell ${connection.cell}  PCI${connection.pci}  ${connection.primaryBand.display()}",
        color = accent,
        fontSize = 10.sp,
        lineHeight = 17.sp,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        softWrap = false,
    )
}

/** Date and minute of a database time (the database floors its times to the minute): "2025/03/14 08:05". */
internal fun formatDatabaseDateTime(millis: Long): String =
    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(Date(millis))
