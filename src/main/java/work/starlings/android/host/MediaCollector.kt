package work.starlings.android.host

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Follows the host's media state.
 *
 * Beats once each time the media goes live, and hands a failure or the end of the media to the
 * room's scope.
 */
internal class MediaCollector(
	private val live: Ref.BooleanRef,
	private val host: RoomHost,
) : FlowCollector<HostMediaState> {
	override suspend fun emit(value: HostMediaState) {
		when (value) {
			// Only the change into Live beats; repeated Live states leave the flag set and stay
			// quiet.
			HostMediaState.Live -> if (!live.element) {
				live.element = true
				host.beat()
			}
			is HostMediaState.Failed -> {
				live.element = false
				// Launched, so emit returns without waiting on the handler.
				host.scope.launch { host.mediaDidFail(value.message) }
			}
			HostMediaState.Ended -> {
				live.element = false
				host.scope.launch { host.roomClosed() }
			}
			else -> live.element = false
		}
	}
}
