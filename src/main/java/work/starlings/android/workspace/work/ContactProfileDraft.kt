package work.starlings.android.workspace.work

import work.starlings.contracts.CrmContactCreate
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmContactUpdate
import work.starlings.contracts.Patch

/**
 * The contact's **profile** — birthday, characteristics, language and outreach status — staged in one
 * pre-save draft. A month, a day and its year make up the birthday; each is compared and sent on its own.
 */
data class ContactProfileDraft(
    val birthdayMonth: Int? = null,
    /** A day without a month (or a month without a day) is reported by [birthdayProblem]. */
    val birthdayDay: Int? = null,
    val birthdayYear: Int? = null,
    val characteristics: Map<String, Boolean> = emptyMap(),
    /** Language code; "en" unless the contact has another. */
    val preferredLanguage: String = "en",
    val signalsOutreachStatus: String? = null,
) {
    /** The day is only checked against 1–31, not against the month. */
    val birthdayProblem: String?
        get() = when {
            // A year alone still needs a month and a day. With all three empty there is no
            // birthday to check.
            birthdayMonth == null && birthdayDay == null ->
                if (birthdayYear == null) null else NEEDS_MONTH_AND_DAY
            birthdayMonth == null || birthdayDay == null -> NEEDS_MONTH_AND_DAY
            birthdayMonth !in 1..12 || birthdayDay !in 1..31 -> NOT_A_DATE
            // A missing year passes. Only a set year must fall in 1900–2100.
            birthdayYear?.let { it !in 1900..2100 } ?: false -> YEAR_RANGE
            else -> null
        }

    /** Choosing a month fills in day 1 when no day is set; clearing it clears the whole birthday. */
    fun withMonth(month: Int?): ContactProfileDraft =
        if (month == null) copy(birthdayMonth = null, birthdayDay = null, birthdayYear = null)
        else copy(birthdayMonth = month, birthdayDay = birthdayDay ?: 1)

    /** Keeps at most four digits; text without digits clears the year. */
    fun withYear(text: String): ContactProfileDraft {
        // Keeping at most four digits keeps toInt within Int. For example, "19a84x5" gives 1984.
        val digits = text.filter(Char::isDigit).take(4)
        return copy(birthdayYear = digits.takeIf(String::isNotEmpty)?.toInt())
    }

    /** Untagging a characteristic the initial draft had stores `false`; otherwise the name is dropped. */
    fun withCharacteristic(
        name: String,
        on: Boolean,
        initial: ContactProfileDraft?,
    ): ContactProfileDraft =
        if (!on && (initial?.characteristics?.containsKey(name) != true)) copy(characteristics = characteristics - name)
        else copy(characteristics = characteristics + (name to on))

    /**
     * Apply the diff to the staged update: only fields that differ from [original] (or from an empty
     * draft) are set.
     */
    fun apply(update: CrmContactUpdate, original: ContactProfileDraft?): CrmContactUpdate {
        // With no original, fields are compared against the defaults, so nulls, an empty map and
        // "en" send nothing.
        val base = original ?: ContactProfileDraft()
        var staged = update
        // Each birthday part is diffed on its own. Changing only the day sends only the day, and
        // clearing a part sends Patch.Null.
        if (birthdayMonth != base.birthdayMonth) staged = staged.copy(birthdayMonth = patch(birthdayMonth))
        if (birthdayDay != base.birthdayDay) staged = staged.copy(birthdayDay = patch(birthdayDay))
        if (birthdayYear != base.birthdayYear) staged = staged.copy(birthdayYear = patch(birthdayYear))
        // Map equality ignores entry order, and a stored false differs from an absent name. So an
        // untag kept by withCharacteristic is sent.
        if (characteristics != base.characteristics) {
            // An emptied map clears the field.
            staged = staged.copy(
                characteristics = if (characteristics.isEmpty()) Patch.Null else Patch.Value(characteristics),
            )
        }
        // The language is sent as a plain value, not a Patch, so this path never sends a clear.
        if (preferredLanguage != base.preferredLanguage) staged = staged.copy(preferredLanguage = preferredLanguage)
        if (signalsOutreachStatus != base.signalsOutreachStatus) {
            staged = staged.copy(
                signalsOutreachStatus = signalsOutreachStatus?.let { Patch.Value(it) } ?: Patch.Null,
            )
        }
        return staged
    }

    /** A brand-new contact has no "before", so every set value, and a language other than "en", is sent. */
    fun apply(create: CrmContactCreate): CrmContactCreate {
        var staged = create
        // Null fields leave the values already on create untouched.
        if (birthdayMonth != null) staged = staged.copy(birthdayMonth = Patch.Value(birthdayMonth.toLong()))
        if (birthdayDay != null) staged = staged.copy(birthdayDay = Patch.Value(birthdayDay.toLong()))
        if (birthdayYear != null) staged = staged.copy(birthdayYear = Patch.Value(birthdayYear.toLong()))
        if (characteristics.isNotEmpty()) staged = staged.copy(characteristics = Patch.Value(characteristics))
        if (preferredLanguage != "en") staged = staged.copy(preferredLanguage = preferredLanguage)
        if (signalsOutreachStatus != null) {
            staged = staged.copy(signalsOutreachStatus = Patch.Value(signalsOutreachStatus))
        }
        return staged
    }

    /**
     * For example, 7 becomes Patch.Value(7L) and null becomes Patch.Null.
     */
    private fun patch(value: Int?): Patch<Long> = value?.let { Patch.Value(it.toLong()) } ?: Patch.Null

    companion object {
        const val NEEDS_MONTH_AND_DAY = "Choose a month and a day for the birthday."
        const val NOT_A_DATE = "That birthday is not a date."
        const val YEAR_RANGE = "Use a year from 1900 to 2100."

        /** The offered names plus the contact's own, sorted and without duplicates. */
        fun characteristicNames(options: List<String>, contact: Map<String, Boolean>): List<String> =
            (options.toSet() + contact.keys).sorted()

        /** The draft of [contact]'s saved profile. */
        fun of(contact: CrmContactDetail): ContactProfileDraft = ContactProfileDraft(
            birthdayMonth = contact.birthdayMonth?.toInt(),
            birthdayDay = contact.birthdayDay?.toInt(),
            birthdayYear = contact.birthdayYear?.toInt(),
            characteristics = contact.characteristics.orEmpty(),
            preferredLanguage = ContactFilter.trimmed(contact.preferredLanguage) ?: "en",
            signalsOutreachStatus = ContactFilter.trimmed(contact.signalsOutreachStatus),
        )
    }
}
