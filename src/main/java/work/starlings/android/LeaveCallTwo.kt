/*
 * Wraps leaving a call session as a no-argument function object, usable as a callback.
 */
package work.starlings.android

internal class LeaveCallTwo(private val session: CallSession) : () -> Unit {

    override fun invoke() {
        session.leave()
    }
}
