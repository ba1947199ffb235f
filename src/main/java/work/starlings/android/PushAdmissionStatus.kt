/*
 * Records a pushed status, updates the count only of a Waiting already shown, then wakes the
 * waiter with a non-suspending send.
 */
package work.starlings.android

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel

fun pushAdmissionStatus(
  session: CallSession,
  status: String?,
  pushedStatus: Ref.ObjectRef<String?>,
  count: Int?,
  pushed: Channel<Unit>,
) {
  if (status != null) pushedStatus.element = status
  if (count != null && session._state.value is CallState.Waiting)
    session._state.value = CallState.Waiting(count, session.ownerName)
  pushed.trySend(Unit)
}
