package work.starlings.android

/**
 * The kinds a meeting can be filed under; the contents of the picker.
 */
object MeetingKinds {
  /** One selectable filing; [subject] is null for the filings that carry none. */
  data class Kind(val kind: String, val label: String, val subject: String?)

  /**
   * List order is picker order; the subject can differ from the kind, as "partner" uses
   * "organization".
   */
  val all =
    listOf(
      Kind("uncategorized", "Unfiled", null),
      Kind("status", "Status", null),
      Kind("lead", "Lead", "lead"),
      Kind("project", "Project", "project"),
      Kind("internal", "Internal", null),
      Kind("partner", "Partner", "organization"),
      Kind("event", "Event", "event"),
      Kind("personal", "Personal", null),
    )
}
