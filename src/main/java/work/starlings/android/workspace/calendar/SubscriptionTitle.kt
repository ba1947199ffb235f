package work.starlings.android.workspace.calendar

import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.contracts.CalendarSubscriptionCreateRequest

/** Subscribe to the calendar at [address] and report the calendar's title. */
suspend fun CalendarStore.subscriptionTitle(address: String): String =
    account.client.call(
        CalendarExtraRoutes.addSubscription(CalendarSubscriptionCreateRequest(address)),
    ).subscription.title
