package work.starlings.android.workspace.work

import java.util.Locale

import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.KindName
import work.starlings.contracts.KindNames
import work.starlings.contracts.SubjectStateResponseWire

/**
 * Reads the space's display names for the two pipeline kinds from a
 * state read, and knows how to spell them in sentences.
 *
 * The defaults are "Lead(s)" / "Project(s)", used whenever the state read
 * sends nothing. Anything the server does send is trimmed; a blank value
 * falls back to the default rather than rendering an empty label.
 */
object SubjectKindNames {

    val defaults: KindNames = KindNames(
        lead = KindName(singular = "Lead", plural = "Leads"),
        project = KindName(singular = "Project", plural = "Projects"),
    )

    /** Names from a loaded state read, or the defaults when there is none yet. */
    fun of(state: SubjectStateResponseWire?): KindNames = of(state?.kindNames)

    /** Names from a state read's payload, defaulting whatever it omits. */
    fun of(sent: KindNames?): KindNames = KindNames(
        lead = name(sent?.lead, defaults.lead),
        project = name(sent?.project, defaults.project),
    )

    /**
     * Each half falls back on its own: a sent singular "Deal" with a blank plural gives "Deal" /
     * "Leads". Whitespace-only counts as blank.
     */
    private fun name(sent: KindName?, fallback: KindName): KindName = KindName(
        singular = sent?.singular?.trim()?.takeIf(String::isNotEmpty) ?: fallback.singular,
        plural = sent?.plural?.trim()?.takeIf(String::isNotEmpty) ?: fallback.plural,
    )

    /**
     * Only the two pipeline kinds have space names; any other kind yields null.
     */
    fun singular(names: KindNames, kind: CrmSubjectKind): String? = when (kind) {
        CrmSubjectKind.LEAD -> names.lead.singular
        CrmSubjectKind.PROJECT -> names.project.singular
        else -> null
    }

    fun plural(names: KindNames, kind: CrmSubjectKind): String? = when (kind) {
        CrmSubjectKind.LEAD -> names.lead.plural
        CrmSubjectKind.PROJECT -> names.project.plural
        else -> null
    }

    /** The word in sentence position: "mark the lead", "have no leads yet". */
    fun mid(word: String): String = word.lowercase(Locale.ROOT)

    /** The word behind an article, picking a/an by its first letter. */
    fun withArticle(word: String): String {
        // Lowercasing first lets a capitalized name like "Opportunity" match the vowel set and
        // give "an opportunity".
        val mid = mid(word)
        // Only the first letter decides, not its sound; an empty word gets "a ".
        val article = if (mid.firstOrNull() in setOf('a', 'e', 'i', 'o', 'u')) "an " else "a "

        return article + mid
    }
}
