/*
 * Serializable value holding a label, a web path and an optional prefill field, which input may
 * omit.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CoreRelatedCreate(
    val label: String,
    val webPath: String,
    val prefillField: String? = null,
)
