package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.annotation.StringRes
import work.starlings.android.R
import work.starlings.contracts.CrmInteraction

object HistoryText {
    fun filter(r: Resources, filter: InteractionFilter): String = when (filter) {
        InteractionFilter.ALL -> r.getString(R.string.work_ix_all_types)
        InteractionFilter.MEETING -> r.getString(R.string.work_ix_meetings)
        InteractionFilter.EMAIL -> r.getString(R.string.work_ix_emails)
        InteractionFilter.CALL -> r.getString(R.string.work_calls)
        InteractionFilter.WEB -> r.getString(R.string.work_ix_web)
        InteractionFilter.NOTE -> r.getString(R.string.work_field_notes)
    }

    fun day(r: Resources, day: HistoryTimeline.Day): String = when (day) {
        HistoryTimeline.Day.Today -> r.getString(R.string.thread_today)
        HistoryTimeline.Day.Yesterday -> r.getString(R.string.thread_yesterday)
        is HistoryTimeline.Day.On -> WorkFormat.day(day.at)
        HistoryTimeline.Day.Undated -> r.getString(R.string.work_filter_undated)
    }

    /** Katılımcıların adı; adı gelmeyen satırda e-posta. İlk üçü gösterilir, kalanı "+n" olur. */
    fun people(interaction: CrmInteraction): String? {
        // A blank or whitespace-only name falls back to the email, and a contact with neither is
        // left out.
        val who = interaction.contacts.mapNotNull { c ->
            c.name?.trim().takeIf { !it.isNullOrEmpty() } ?: c.email
        }
        if (who.isEmpty()) return null
        val shown = who.take(3).joinToString(", ")
        // Five names give "A, B, C +2". Three or fewer are joined with no suffix.
        return if (who.size > 3) "$shown +${who.size - 3}" else shown
    }

    /**
     * The first field that is non-blank after trimming wins, in this order. Null comes back when
     * all three are blank.
     */
    fun body(interaction: CrmInteraction): String? = listOf(
        interaction.summaryMarkdown,
        interaction.summaryPreview,
        interaction.transcriptPreview,
    ).firstNotNullOfOrNull { it?.trim().takeIf { s -> !s.isNullOrEmpty() } }

    /** The summary (its markdown, else its preview), then the transcript preview; blank ones are left out. */
    fun bodyTexts(interaction: CrmInteraction): List<String> = listOf(
        interaction.summaryMarkdown?.takeIf(String::isNotBlank) ?: interaction.summaryPreview,
        interaction.transcriptPreview,
    ).mapNotNull { it?.trim()?.ifEmpty { null } }

    /** A labelled field of the interaction's payload; [label] is formatted with [formatArgs]. */
    data class PayloadField(@StringRes val label: Int, val text: String, val formatArgs: List<Any> = emptyList())

    /** The description and the tags, when the interaction carries them. */
    fun payloadFields(interaction: CrmInteraction): List<PayloadField> = listOfNotNull(
        interaction.description?.let { PayloadField(R.string.work_description, it.trim()) },
        interaction.tags?.takeIf { it.isNotEmpty() }?.let { PayloadField(R.string.work_tags, it.joinToString(", ")) },
    )

    /**
     * The title depends on whether a summary field (markdown or preview) is non-blank.
     */
    fun bodyTitle(r: Resources, interaction: CrmInteraction): String = if (
        interaction.summaryMarkdown?.trim().isNullOrEmpty().not() ||
        interaction.summaryPreview?.trim().isNullOrEmpty().not()
    ) {
        r.getString(R.string.work_ix_summary)
    } else {
        r.getString(R.string.work_ix_transcript_preview)
    }
}
