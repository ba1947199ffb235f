/*
 * Names five work sections, each mapped to a lowercase wire string.
 */
package work.starlings.android

enum class WorkSection(val wire: String) {
    INBOX("inbox"),
    LATE("late"),
    TODAY("today"),
    SOON("soon"),
    UNDATED("undated"),
}
