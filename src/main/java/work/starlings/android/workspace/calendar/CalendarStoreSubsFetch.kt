/*
 * Fetches calendar subscriptions and records the outcome on the store. A success clears the stored
 * error, and an API error stores its sentence.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.CalendarSubscription

internal class CalendarStoreSubsFetch(
    private val client: StarlingsClient,
    private val store: CalendarStore,
) {
    suspend operator fun invoke(): List<CalendarSubscription>? =
        try {
            val subscriptions = client.call(CalendarExtraRoutes.subscriptions).subscriptions
            store.subscriptionError = null
            subscriptions
        } catch (error: StarlingsApiError) {
            store.subscriptionError = error.sentence
            null
        }

}
