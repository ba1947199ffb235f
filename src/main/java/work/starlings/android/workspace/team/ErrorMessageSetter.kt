/*
 * A callable that stores each string it receives in the store's errorMessage.
 */
package work.starlings.android.workspace.team

internal class ErrorMessageSetter(private val store: ThreadStore) : (String) -> Unit {
    override fun invoke(it: String) {
        store.errorMessage = it
    }
}
