/*
 * Lists the nine ranking reason kinds, each with a fixed lowercase wire string.
 */
package work.starlings.android

/**
 * Wire strings are unique snake_case.
 */
enum class WorkRankReasonCode(val wire: String) {
    STARRED("starred"),
    DIRECT_ATTENTION("direct_attention"),
    UNREAD("unread"),
    OVERDUE("overdue"),
    EVENT_TODAY("event_today"),
    EVENT_SOON("event_soon"),
    OPEN_WORK("open_work"),
    RECENT_ACTIVITY("recent_activity"),
    STALE_WORK("stale_work"),
}
