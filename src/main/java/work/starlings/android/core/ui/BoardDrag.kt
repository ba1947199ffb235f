package work.starlings.android.core.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.serialization.json.JsonObject

// In-flight pointer drag of a record: where it came from, the pointer and
// grab offsets, and the dragged node's size.
private data class BoardDrag(
    val record: JsonObject,
    val from: String,
    val pointer: Offset,
    val grab: Offset,
    val size: IntSize,
)
