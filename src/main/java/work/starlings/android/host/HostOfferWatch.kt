package work.starlings.android.host

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import work.starlings.contracts.HostMessageWire
import work.starlings.contracts.HostMessageWireType

/** A pending offer, and the failure of answering it, if any. */
class HostOfferWatch {

    data class State(
        val from: String? = null,
        val failure: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Record an offer aimed at [ownIdentity], if it is. Anything else is ignored. */
    fun receive(message: HostMessageWire, ownIdentity: String?) {
        if (message.type != HostMessageWireType.OFFERED) return
        val mine = message.targetIdentity
        /**
         * With no own identity, every offer is dropped rather than kept until identity is known.
         */
        if (ownIdentity == null || mine != ownIdentity) return

        /**
         * A missing sender name becomes an empty string. Any earlier pending offer is replaced.
         */
        _state.value = State(from = message.fromName.orEmpty().trim())
    }

    /**
     * Answer the pending offer. Returns the room to join when [accept] and nothing
     * failed; a failed accept is kept as the state's failure.
     */
    suspend fun answer(
        accept: Boolean,
        api: HostApi?,
        room: String?,
        meetingId: String?,
    ): String? {
        // The prompt is cleared before anything else, so it is gone whichever way this returns.
        _state.value = State()
        if (api == null || room == null || meetingId == null) return null

        try {
            api.answerOffer(room, meetingId, accept)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed decline stays silent; only a failed accept is kept for display.
            if (accept) _state.update { it.copy(failure = RoomHost.describe(e)) }
            return null
        }
        return if (accept) room else null
    }

    fun dismissFailure() {
        _state.update { it.copy(failure = null) }
    }

    /** Forget any prompt. */
    fun clear() {
        _state.value = State()
    }
}
