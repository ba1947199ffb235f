package work.starlings.android.workspace.docs

/**
 * Pure filtering for Docs drag-and-drop, kept out of the UI so it is testable on its own.
 * Only images are accepted.
 */
object DocsDrop {

    /** MIME-type prefix identifying images. */
    private const val IMAGE_PREFIX: String = "image/"

    /** True when a drag that advertises [mimeTypes] carries at least one image. */
    fun accepts(mimeTypes: Collection<String>): Boolean =
        mimeTypes.any { it.lowercase().startsWith(IMAGE_PREFIX) }

    /** The items among a dropped set whose type is an image. Non-images are
     *  dropped silently. */
    fun <T> imageUris(items: List<T>, typeOf: (T) -> String?): List<T> =
        items.filter { typeOf(it)?.lowercase()?.startsWith(IMAGE_PREFIX) == true }
}
