package work.starlings.android

import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.CalendarSubscription
import work.starlings.contracts.GoogleCalendarListEntry

/** One calendar from a Google account, a subscription or the device. */
data class CalCalendar(
    val id: String,
    val source: CalSource,
    val rawId: String,
    val title: String,
    /** The section it files under. It lets two same-named device calendars on different accounts
     *  keep distinct visibility entries. */
    val groupTitle: String,
    val writable: Boolean,
    val color: Long,
    /** Which Google account owns this calendar, or null when there is none. Only honoured for
     *  [CalSource.GOOGLE]. */
    val accountEmail: String? = null,
) {
    /**
     * The meaning attached to this calendar: a Google calendar with the reserved title is Global
     * Interest, everything else is ordinary.
     */
    val role: CalendarSemanticRole
        get() =
            if (source == CalSource.GOOGLE &&
                title.trim().equals(GLOBAL_INTEREST_TITLE, ignoreCase = true)
            ) {
                // Only Google calendars can be Global Interest. A subscription or device calendar
                // with the reserved title stays ordinary. Surrounding spaces and letter case are
                // ignored.
                CalendarSemanticRole.GLOBAL_INTEREST
            } else {
                CalendarSemanticRole.ORDINARY
            }

    /** Global Interest always shows its marker colour, whatever colour the calendar carries. */
    val displayColor: Long
        get() =
            if (role == CalendarSemanticRole.GLOBAL_INTEREST) CalendarColors.globalInterest else color

    /**
     * A missing email is checked as an empty string. Non-Google calendars are never member
     * accounts, whatever email they carry.
     */
    fun isMemberAccount(): Boolean =
        source == CalSource.GOOGLE && CalendarPeople.isMemberAddress(accountEmail.orEmpty())

    /** Whether someone can choose this calendar as a write target. */
    val canBeWriteTarget: Boolean get() = writable && role != CalendarSemanticRole.GLOBAL_INTEREST

    /** Whether someone can choose this calendar as a move target. */
    val canBeMoveTarget: Boolean get() = writable && role != CalendarSemanticRole.GLOBAL_INTEREST

    /**
     * What visibility and colour overrides file under. Google calendars and subscriptions key by
     * their id; a device calendar keys by its group and title.
     */
    val visibilityKey: String
        get() = when (source) {
            // This key equals [id] for Google calendars, so overrides written under either value
            // match.
            CalSource.GOOGLE -> CalendarKeys.google(rawId)
            CalSource.SUBSCRIPTION -> CalendarKeys.subscription(rawId)
            // Both parts are lowercased, so group "Work" and title "Team" key as "ek:work/team".
            // Calendars differing only in case therefore share one override entry.
            CalSource.DEVICE -> CalendarKeys.eventKit(account = groupTitle, title = title)
        }

    /** The account this calendar's members are folded under. */
    val accountKey: String
        get() = if (source == CalSource.SUBSCRIPTION) CalendarKeys.SUBSCRIBED_ACCOUNT
        else CalendarKeys.account(groupTitle)

    /** A calendar is hidden if its own key is, or its account is. */
    fun isIn(keys: Collection<String>): Boolean = visibilityKey in keys || accountKey in keys

    companion object {
        /**
         * Renaming this changes which calendar turns Global Interest, which drops it from write
         * and move targets and forces its marker colour.
         */
        const val GLOBAL_INTEREST_TITLE = "Envisioning Internal"

        /** Turn a flat list of Google calendars into calendars, falling back to palette colours. */
        fun google(entries: List<GoogleCalendarListEntry>, namesAccounts: Boolean): List<CalCalendar> =
            entries.mapIndexed { index, entry ->
                CalCalendar(
                    id = CalendarKeys.google(entry.id),
                    source = CalSource.GOOGLE,
                    rawId = entry.id,
                    title = entry.summary,
                    groupTitle = CalendarKeys.googleAccountTitle(entry.accountEmail, namesAccounts),
                    writable = entry.writable,
                    color = CalendarColors.hex(entry.backgroundColor) ?: CalendarColors.fallback(index),
                    accountEmail = entry.accountEmail.takeIf { it.isNotEmpty() },
                )
            }

        /**
         * Subscriptions are never writable. Their fallback colours start seven places into the
         * palette: the first takes palette[7], the second wraps to palette[0].
         */
        fun subscriptions(list: List<CalendarSubscription>, groupTitle: String): List<CalCalendar> =
            list.mapIndexed { index, sub ->
                CalCalendar(
                    id = CalendarKeys.subscription(sub.id),
                    source = CalSource.SUBSCRIPTION,
                    rawId = sub.id,
                    title = sub.title,
                    groupTitle = groupTitle,
                    writable = false,
                    color = CalendarColors.hex(sub.color) ?: CalendarColors.fallback(index + 7),
                )
            }
    }
}
