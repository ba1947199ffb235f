/*
 * Wraps signing out the owner account as a no-argument function object.
 */
package work.starlings.android

internal class AccountSignOut(private val owner: OwnerAccount) : () -> Unit {

    override fun invoke() {
        owner.signOut()
    }
}
