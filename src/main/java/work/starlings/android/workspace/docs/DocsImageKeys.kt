package work.starlings.android.workspace.docs

/** Namespaced [DocsImageCache] keys so distinct image kinds that share a uuid never collide. */
object DocsImageKeys {
    /**
     * Prefixes keep ids apart, so "cover:a1" and "image:a1" never collide.
     */
    fun cover(documentId: String) = "cover:$documentId"

    fun image(imageId: String) = "image:$imageId"
}
