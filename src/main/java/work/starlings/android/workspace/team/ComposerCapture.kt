package work.starlings.android.workspace.team

/** A photo, clip or voice memo taken in the composer, ready for [ThreadStore.attach]. */
class ComposerCapture(
    val filename: String,
    val mimeType: String,
    val bytes: ByteArray,
    val width: Long? = null,
    val height: Long? = null,
)
