package work.starlings.android.workspace.docs

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The tolerant decoder for Docs results. Every method reads from a [kotlinx.serialization.json.JsonElement]
 * and returns one named DTO type; an element that doesn't fit the DTO's shape
 * makes the getter fail with [DocsUndecodable] rather than yielding a fake value.
 *
 * `ignoreUnknownKeys` keeps additive fields safe: a field the server later
 * grows must not break decoding here. A type mismatch on a *needed* field still fails.
 */
internal object DocsJson {
    val json = Json {
        ignoreUnknownKeys = true
        // Lets a nullable property with no default decode as null when its key is absent, instead
        // of failing as a missing field.
        explicitNulls = false
    }

    fun <T> decode(strategy: DeserializationStrategy<T>, element: JsonElement): T = try {
        json.decodeFromJsonElement(strategy, element)
    } catch (e: IllegalArgumentException) {
        // Reports only the last segment of the serial name, e.g. "DocsSummary". For the list
        // decoders the descriptor belongs to the list, so the name is "ArrayList", not the element
        // type.
        throw DocsUndecodable(strategy.descriptor.serialName.substringAfterLast('.'), e)
    }

    fun summary(element: JsonElement): DocsSummary = decode(DocsSummary.serializer(), element)

    /** Decodes the folder tree wrapper and hands back the folder list directly. */
    fun tree(element: JsonElement): List<DocsFolder> = decode(DocsFolderTree.serializer(), element).folders

    fun documentList(element: JsonElement): DocsDocumentList = decode(DocsDocumentList.serializer(), element)

    fun document(element: JsonElement): DocsDocumentDetail = decode(DocsDocumentDetail.serializer(), element)

    fun searchHits(element: JsonElement): List<DocsSearchHit> =
        decode(ListSerializer(DocsSearchHit.serializer()), element)

    fun annotations(element: JsonElement): List<DocsAnnotation> =
        decode(ListSerializer(DocsAnnotation.serializer()), element)

    fun annotation(element: JsonElement): DocsAnnotation = decode(DocsAnnotation.serializer(), element)

    /** Decodes the saved-link wrapper and returns the contained document. */
    fun savedLink(element: JsonElement): DocsDocumentDetail = decode(DocsSavedLink.serializer(), element).document

    fun categories(element: JsonElement): List<DocsCategoryList.DocsCategoryInfo> =
        decode(DocsCategoryList.serializer(), element).categories
}
