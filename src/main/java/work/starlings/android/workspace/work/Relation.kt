/*
 * Pairs an id with a title; as a data class, equality compares both fields.
 */
package work.starlings.android.workspace.work

data class Relation(
    val id: String,
    val title: String,
)
