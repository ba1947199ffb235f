/*
 * Origin filter options for the Mine list, each with a wire name and display title.
 */
package work.starlings.android

enum class MineOriginFilter(
  val wire: String,
  val title: String,
) {
  ALL("all", "All work"),
  TASK("task", "Tasks"),
  ISSUE("issue", "GitHub issues"),
}
