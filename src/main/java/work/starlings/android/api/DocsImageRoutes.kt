package work.starlings.android.api

/**
 * Docs image routes.
 */
object DocsImageRoutes {

    /**
     * Same prefix as DocsExtraRoutes but held separately, so the two must be kept in step by hand.
     */
    private val service = listOf("docs-service", "api")

    /** The image linked to a document. */
    fun linkImage(documentId: String) = Route(
        method = "GET",
        segments = service + listOf("docs", documentId, "link-image"),
        answer = Answer.None,
        failure = "Couldn’t load that picture",
        timeout = 30.0,
    )

    /** Image bytes by image id. */
    fun image(documentId: String, imageId: String) = Route(
        method = "GET",
        segments = service + listOf("docs", documentId, "images", imageId),
        answer = Answer.None,
        failure = "Couldn’t load that picture",
        timeout = 30.0,
    )

    /** Attaches an image to the document. */
    fun upload(documentId: String, caption: String? = null) = Route(
        method = "POST",
        segments = service + listOf("docs", documentId, "images"),
        // An empty caption is left out rather than sent as `caption=`.
        queryItems = listOfNotNull(
            caption?.takeIf { it.isNotEmpty() }?.let { "caption" to it },
        ),
        answer = Answer.None,
        failure = "Couldn’t attach that image",
        timeout = 120.0,
    )

    /**
     * The image transfers above set 30.0 or 120.0, but deletion keeps Route's default timeout.
     */
    fun delete(documentId: String, imageId: String) = Route(
        method = "DELETE",
        segments = service + listOf("docs", documentId, "images", imageId),
        answer = Answer.None,
        failure = "Couldn’t remove that image",
    )
}
