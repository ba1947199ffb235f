package work.starlings.android.workspace.work

import work.starlings.contracts.UntriagedTouchPrefill
import work.starlings.contracts.UntriagedTouchWire

/** Sales helpers for an untriaged touch. */
object SalesTouch {
    /**
     * The keys are the recognized source values; sourceKey maps anything else to "contact". The
     * values are display labels.
     */
    val labels: Map<String, String> = mapOf(
        "contact" to "Contact form",
        "support_case" to "Support case",
        "pricing_request" to "Pricing request",
        "readiness_assessment" to "Readiness assessment",
    )

    /** Unknown sources count as a contact request. */
    fun sourceKey(touch: UntriagedTouchWire): String = touch.source.value.takeIf { it in labels } ?: "contact"

    /** The trimmed preview, or the source label when the preview is empty. */
    fun displayTitle(touch: UntriagedTouchWire, sourceLabel: String): String =
        touch.preview.trim().ifEmpty { sourceLabel }

    /** Notes for the lead prepared from a touch: notes, organization and contact lines. */
    fun draftNotes(prefill: UntriagedTouchPrefill): String =
        listOfNotNull(
            prefill.notes,
            prefill.organizationName?.takeIf { it.isNotEmpty() }?.let { "Organization: $it" },
            listOfNotNull(prefill.contactName, prefill.contactEmail)
                .filter { it.isNotEmpty() }
                .takeIf { it.isNotEmpty() }
                ?.joinToString(" \u00b7 ")
                ?.let { "Contact: $it" },
        ).filter { it.isNotEmpty() }.joinToString("\n")
}
