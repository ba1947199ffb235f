/*
 * Represents a search row kind as a string wrapped in an inline value class, which
 * kotlinx.serialization encodes as the bare string. The companion names eighteen kinds and lists
 * them in known in the same order. Any other string still makes a valid instance, so decoded rows
 * can carry kinds outside known, and equality compares the wrapped strings.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Wire-matching kind of a search row. */
@JvmInline
@Serializable
public value class SearchRowWireKind(public val value: String) {
  /**
   * Returns the bare wire string, so templates and logs show thread rather than the wrapper's
   * default text.
   */
  override fun toString(): String = value

  /**
   * These properties initialize from top to bottom, so every constant must be declared above
   * known, and it must also be added there to be listed.
   */
  public companion object {
    public val SUBJECT: SearchRowWireKind = SearchRowWireKind("subject")
    public val PERSON: SearchRowWireKind = SearchRowWireKind("person")
    public val AGENT: SearchRowWireKind = SearchRowWireKind("agent")
    public val CONTACT: SearchRowWireKind = SearchRowWireKind("contact")
    public val THREAD: SearchRowWireKind = SearchRowWireKind("thread")
    public val DOCUMENT: SearchRowWireKind = SearchRowWireKind("document")
    public val FOLDER: SearchRowWireKind = SearchRowWireKind("folder")
    public val EVENT: SearchRowWireKind = SearchRowWireKind("event")
    public val TASK: SearchRowWireKind = SearchRowWireKind("task")
    public val ISSUE: SearchRowWireKind = SearchRowWireKind("issue")
    public val GOAL: SearchRowWireKind = SearchRowWireKind("goal")
    public val DECISION: SearchRowWireKind = SearchRowWireKind("decision")
    public val MILESTONE: SearchRowWireKind = SearchRowWireKind("milestone")
    public val CALL: SearchRowWireKind = SearchRowWireKind("call")
    public val CORE: SearchRowWireKind = SearchRowWireKind("core")
    public val DESTINATION: SearchRowWireKind = SearchRowWireKind("destination")
    public val SETTINGS: SearchRowWireKind = SearchRowWireKind("settings")
    public val VERB: SearchRowWireKind = SearchRowWireKind("verb")

    /** Known wire values for [SearchRowWireKind]. */
    public val known: List<SearchRowWireKind> = listOf(
      SUBJECT,
      PERSON,
      AGENT,
      CONTACT,
      THREAD,
      DOCUMENT,
      FOLDER,
      EVENT,
      TASK,
      ISSUE,
      GOAL,
      DECISION,
      MILESTONE,
      CALL,
      CORE,
      DESTINATION,
      SETTINGS,
      VERB,
    )
  }
}
