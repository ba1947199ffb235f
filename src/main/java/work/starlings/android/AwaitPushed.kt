package work.starlings.android

import kotlinx.coroutines.channels.Channel

/** Suspend until the next status push arrives on [pushed]. */
suspend fun awaitPushed(pushed: Channel<Unit>) {
  // Consumes one signal and returns at once if one is already buffered.
  pushed.receive()
}
