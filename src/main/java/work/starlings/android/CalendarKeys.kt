package work.starlings.android

/**
 * Stable-identity keys for calendar visibility and demotion overrides. Google calendars key by id.
 */
internal object CalendarKeys {
    const val GOOGLE_PREFIX = "g:"
    const val SUBSCRIPTION_PREFIX = "sub:"
    const val EVENT_KIT_PREFIX = "ek:"
    const val ACCOUNT_PREFIX = "account:"
    const val EVENT_PREFIX = "event:"
    /**
     * This starts with EVENT_PREFIX, so a check for "event:" also matches Google demotions. Test
     * the longer prefix first.
     */
    const val GOOGLE_EVENT_PREFIX = "event:g:"
    const val SUBSCRIBED_ACCOUNT = "account:subscribed"
    const val EVENT_KIT_SEPARATOR = "/"

    fun google(calendarId: String) = "$GOOGLE_PREFIX$calendarId"
    fun subscription(id: String) = "$SUBSCRIPTION_PREFIX$id"
    /**
     * lowercase() does not depend on the device locale, so keys stay the same across locales.
     */
    fun eventKit(account: String, title: String) =
        "$EVENT_KIT_PREFIX${account.lowercase()}$EVENT_KIT_SEPARATOR${title.lowercase()}"
    fun account(title: String) = "$ACCOUNT_PREFIX${title.lowercase()}"

    /**
     * The group a Google calendar files under: its account email when accounts are named and the
     * email is known, otherwise "Google".
     */
    fun googleAccountTitle(email: String?, namesAccounts: Boolean): String =
        if (namesAccounts && !email.isNullOrEmpty()) email else "Google"

    /**
     * The demotion key for one event. Subscription and Google events use separate prefixes so that
     * equal ids from the two sources never collide.
     */
    fun eventDemotion(isSubscription: Boolean, eventId: String): String =
        if (isSubscription) "event:$eventId" else "event:g:$eventId"

    /**
     * Hide or show one calendar in a hidden-calendar set.
     *
     * Showing also lifts a hidden parent account: [accountKey] is replaced by the keys of the
     * account's other calendars, so those stay hidden while [key] becomes visible.
     */
    fun withCalendarHidden(
        keys: List<String>,
        key: String,
        accountKey: String,
        siblingKeys: List<String>,
        hidden: Boolean,
    ): List<String> {
        val next = keys.toMutableSet()
        if (hidden) {
            next.add(key)
        } else {
            // Siblings are added only when the account itself was hidden. Otherwise their own
            // entries already decide their visibility.
            if (next.remove(accountKey)) {
                next.addAll(siblingKeys.filter { it != key })
            }
            next.remove(key)
        }
        // Duplicates collapse and the order is fixed, so equal sets always produce equal lists.
        return next.sorted()
    }

    /**
     * Hide or show every calendar owned by one account. The per-calendar keys of its members are
     * cleared either way.
     */
    fun withAccountHidden(
        keys: List<String>,
        key: String,
        memberKeys: List<String>,
        hidden: Boolean,
    ): List<String> {
        val next = keys.toMutableSet()
        // Member entries are cleared so the account flag alone decides. Showing an account
        // therefore shows every member calendar.
        next.removeAll(memberKeys.toSet())
        if (hidden) next.add(key) else next.remove(key)
        return next.sorted()
    }
}
