package work.starlings.android.background

/** One filled rectangle of a generated background, in bitmap pixels, with its opacity. */
data class GalleryCell(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val alpha: Double,
)
