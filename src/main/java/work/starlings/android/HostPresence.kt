package work.starlings.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private const val ASK_REFRESH_MS = 10_000L

private suspend fun CoroutineScope.keepHostPresence(
    api: LobbyApi,
    slug: String,
    room: MutableState<PublicRoom?>,
) {
    // Short wait before the first lookup, then refresh the room periodically.
    delay(300)
    // Runs until the coroutine is cancelled.
    while (true) {
        // A failed lookup yields null and clears the room until a later refresh succeeds.
        val latest = runCatching { api.room(slug) }.getOrNull()
        room.value = latest
        delay(ASK_REFRESH_MS)
    }
}
