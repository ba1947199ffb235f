package work.starlings.android.workspace.home

/**
 * A whole-minute span, pre-decomposed into the units used to phrase it.
 */
internal sealed interface Span {
  /**
   * No range check is made here; any Int is accepted.
   */
  data class Minutes(val minutes: Int) : Span
  data class Hours(val hours: Int) : Span
  data class HoursMinutes(val hours: Int, val minutes: Int) : Span
  /** Under a minute. */
  data object Now : Span
}
