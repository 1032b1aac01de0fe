/*
 * Lays out a three-child heading row: a title centred horizontally, a collapse control at the
 * start edge and an expand control at the end edge, all centred vertically in the tallest child's
 * height. The title is measured first with room held back for two controls, and its measured width
 * then decides how wide each side control may be, so children must come in the order title,
 * collapse, expand.
 */
package tw.quaverio.telecom

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ConnectionTableHeadingPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val totalWidth = constraints.maxWidth
        // The room held back per control is the larger of 48 dp and 44 sp, so it grows with font
        // scale; at density 2 and font scale 1.5 that is max(96, 132) = 132 px.
        val controlMinimumWidth = maxOf(
            48.dp.roundToPx(),
            44.sp.roundToPx(),
        )
        val horizontalGap = 4.dp.roundToPx()
        val controlConstraints = constraints.copy(
            minWidth = 0,
            maxWidth = (totalWidth - controlMinimumWidth * 2).coerceAtLeast(0),
            minHeight = 0,
        )
        val title = measurables[0].measure(controlConstraints)
        // Each side gets half of what the title leaves, less a 4 dp gap; at density 2, a 1000 px
        // row with a 400 px title gives 300 - 8 = 292 px.
        val controlWidth = ((totalWidth - title.width) / 2 - horizontalGap).coerceAtLeast(0)
        val itemConstraints = constraints.copy(
            minWidth = 0,
            maxWidth = controlWidth,
            minHeight = 0,
        )
        val collapse = measurables[1].measure(itemConstraints)
        // The expand control is further capped at 140 dp even when more side room is left.
        val expand = measurables[2].measure(
            itemConstraints.copy(maxWidth = minOf(controlWidth, 140.dp.roundToPx())),
        )
        val height = maxOf(title.height, collapse.height, expand.height)
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(totalWidth, height) {
            title.placeRelative(
                x = (totalWidth - title.width) / 2,
                y = (height - title.height) / 2,
            )
            collapse.placeRelative(
                x = 0,
                y = (height - collapse.height) / 2,
            )
            expand.placeRelative(
                x = totalWidth - expand.width,
                y = (height - expand.height) / 2,
            )
        }
    }
}
