/*
 * Sign-in state as four closed cases; signed-in carries name and email, failure carries a message.
 */
package work.starlings.android

sealed interface Account {
    data object SignedOut : Account
    data object SigningIn : Account
    data class SignedIn(val name: String, val email: String) : Account
    data class Failed(val message: String) : Account
}
