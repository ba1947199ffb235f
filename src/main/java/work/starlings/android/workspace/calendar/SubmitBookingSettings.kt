/*
 * Saves booking settings through the API and writes the outcome into Compose state: the saved
 * response, a draft rebuilt from it and the notice, or an API error's sentence.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.BookingSettingsResponse
import work.starlings.contracts.BookingSettingsUpdate

internal suspend fun submitBookingSettings(
    store: CalendarStore,
    form: BookingSettingsUpdate,
    savedNotice: String,
    saved: MutableState<BookingSettingsResponse?>,
    draft: MutableState<BookingSettingsUpdate?>,
    message: MutableState<String?>,
    errorMessage: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Cancellation is rethrown so the coroutine still stops, and saving is reset in every outcome.
    try {
        val updated = store.account.client.call(CalendarExtraRoutes.saveBookingSettings(form))
        saved.value = updated
        // The draft comes from the server's response, not from the submitted form.
        draft.value = BookingHours.draft(updated)
        message.value = savedNotice
    } catch (cancelled: CancellationException) { throw cancelled }
    catch (error: StarlingsApiError) { errorMessage.value = error.sentence }
    finally { saving.value = false }
}
