/*
 * No-argument action that calls jump with the parent string fixed at construction.
 */
package work.starlings.android.workspace.team

internal class JumpToParentAction (private val jump: (String) -> Unit, private val parent: String) : () -> Unit {
    override fun invoke() {
        jump(parent)
    }
}
