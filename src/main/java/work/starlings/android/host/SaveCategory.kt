/*
 * Saves the picked meeting category through the API, closing the picker on success and storing a
 * described error otherwise; the finally block clears the saving flag even when the call fails or
 * is cancelled.
 */
package work.starlings.android.host

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.contracts.MeetingKind

internal suspend fun saveCategory(
    api: MeetingOwnerApi,
    room: String,
    meetingId: String,
    onClose: () -> Unit,
    kind: MutableState<MeetingKind>,
    subject: MutableState<MeetingFiling.Subject?>,
    failure: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // The state is read at save time, so the latest picked kind and subject are sent.
        api.setCategory(room, meetingId, MeetingFiling.update(kind.value, subject.value))
        onClose()
    } catch (ex: CancellationException) {
        // Rethrown so a cancelled coroutine stops rather than reporting a failure.
        throw ex
    } catch (ex: Exception) {
        failure.value = RoomHost.describe(ex)
    } finally {
        saving.value = false
    }
}
