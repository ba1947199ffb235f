/*
 * A function that ignores its argument and always returns null.
 */
package work.starlings.android.workspace.calendar

private object AgendaGroupNullMapping : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
