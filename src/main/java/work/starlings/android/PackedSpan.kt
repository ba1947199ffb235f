package work.starlings.android

import kotlin.math.min

/** A span placed in one of `columnCount` columns by overlap packing. */
data class PackedSpan(
    val id: String,
    val column: Int,
    val columnCount: Int,
) {
    val leadingFraction: Double
        get() = if (columnCount <= 1 || column <= 0) 0.0 else min(0.34, 0.8 / columnCount) * column

    val widthFraction: Double
        get() = 1.0 - leadingFraction
}
