package work.starlings.android.workspace.docs

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The body of a docs update, as encoded by [encode].
 *
 * It has *partial* field semantics that are not interchangeable: for
 * [title], [bodyMd], [status] and [ifContentHash], an absent key means *keep*.
 * [category] is the exception - `null` there means *clear it* - so this
 * wrapper has to let the caller say both without a third magical value.
 */
data class DocsUpdateDocument(
    val title: String? = null,
    val bodyMd: String? = null,
    val status: String? = null,
    val category: CategoryChange = CategoryChange.Keep,
    /** The body's `content_hash` at the time it was read. */
    val ifContentHash: String? = null,
) {
    /** The JSON object, with a key only for each field that is being sent. */
    fun encode(): String =
        buildJsonObject {
            // A null here means keep, so the key is left out entirely rather than written as JSON
            // null.
            title?.let { put("title", JsonPrimitive(it)) }
            bodyMd?.let { put("body_md", JsonPrimitive(it)) }
            status?.let { put("status", JsonPrimitive(it)) }
            // Keep writes no key, while Clear writes an explicit JSON null; these must stay
            // distinct, since null means keep for every other field.
            when (category) {
                CategoryChange.Keep -> {}
                CategoryChange.Clear -> put("category", JsonNull)
                is CategoryChange.Set -> put("category", JsonPrimitive(category.category))
            }
            ifContentHash?.let { put("if_content_hash", JsonPrimitive(it)) }
        }.toString()

    /** What to do to the category, stated as an intention. */
    sealed interface CategoryChange {
        /** Leave it as it is. */
        data object Keep : CategoryChange

        /** Uncategorise. */
        data object Clear : CategoryChange

        data class Set(
            val category: String,
        ) : CategoryChange

        // A null argument gives Clear, never Keep; a caller that wants the category left alone
        // must pass Keep itself.
        companion object {
            /** Set, or clear when there is nothing to set it to. */
            fun to(category: String?): CategoryChange =
                category?.let(CategoryChange::Set) ?: Clear
        }
    }
}
