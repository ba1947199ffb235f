package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A Google calendar. The [id] is the Google calendar id; [summary] the display name;
 * [primary] marks the account's default calendar; [selected] is Google's per-calendar
 * `selected` flag; [writable] whether it accepts write operations. [accountId]/[accountEmail]
 * identify the connected account this calendar belongs to.
 */
@Serializable
public data class GoogleCalendarListEntry(
    val id: String,
    val summary: String,
    val primary: Boolean,
    val selected: Boolean,
    val writable: Boolean,
    val accountId: String,
    val accountEmail: String,
    val backgroundColor: String? = null,
)
