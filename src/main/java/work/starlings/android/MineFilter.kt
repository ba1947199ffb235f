package work.starlings.android

/** The section and origin filter for the Mine list. */
data class MineFilter(
  val section: MineSectionFilter = MineSectionFilter.ALL,
  val origin: MineOriginFilter = MineOriginFilter.ALL,
) {
  /**
   * True only when both section and origin are ALL.
   */
  val isDefault: Boolean get() = this == MineFilter()
}
