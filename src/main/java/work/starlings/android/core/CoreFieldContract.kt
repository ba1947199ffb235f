/*
 * Holds one field's description as an immutable data record, with three required strings and
 * optional settings for section, options, relations, storage, layout, length and numeric bounds,
 * visibility and editability.
 */
package work.starlings.android.core

import kotlinx.serialization.Serializable

/**
 * Serialization comes from kotlinx.serialization; because every optional property defaults to
 * null, decoding input that omits one leaves it null instead of failing.
 */
@Serializable
data class CoreFieldContract(
    val name: String,
    val label: String,
    val kind: String,
    val section: String? = null,
    val required: Boolean? = null,
    val placeholder: String? = null,
    val options: List<CoreFieldOption>? = null,
    val optionsSource: String? = null,
    val relationEntity: String? = null,
    val relationKey: String? = null,
    val storage: String? = null,
    val colSpan: Int? = null,
    val maxLength: Int? = null,
    val min: Double? = null,
    val max: Double? = null,
    val hidden: Boolean? = null,
    val readOnly: Boolean? = null,
)
