package work.starlings.android.core.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.StarlingsRadius

/** The grouped-card shape of row [index] of [count]: rounded top on the first, rounded bottom on the last. */
internal fun panelShape(index: Int, count: Int): Shape {
    val top = if (index == 0) StarlingsRadius.card else 0.dp
    val bottom = if (index == count - 1) StarlingsRadius.card else 0.dp
    return RoundedCornerShape(top, top, bottom, bottom)
}
