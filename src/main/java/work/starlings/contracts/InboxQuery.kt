/*
 * Optional boolean inbox filters, turned into query name/value pairs where only the filters that
 * are set appear.
 */
package work.starlings.contracts

public data class InboxQuery(
    public val questions: Boolean? = null,
    public val cards: Boolean? = null,
    public val followups: Boolean? = null,
    public val calendar: Boolean? = null,
) {
    /**
     * Pairs come out in the fixed order questions, cards, followups, calendar; false is sent as
     * "false", and all-null gives an empty list.
     */
    public fun queryItems(): List<Pair<String, String>> =
        buildList {
            questions?.let { add("questions" to it.toString()) }
            cards?.let { add("cards" to it.toString()) }
            followups?.let { add("followups" to it.toString()) }
            calendar?.let { add("calendar" to it.toString()) }
        }
}
