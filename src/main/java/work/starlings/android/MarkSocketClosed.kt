/*
 * Clears the shared boolean holder to mark the socket closed.
 */
package work.starlings.android

import kotlin.jvm.internal.Ref

fun markSocketClosed(socketOpen: Ref.BooleanRef) {
  socketOpen.element = false
}
