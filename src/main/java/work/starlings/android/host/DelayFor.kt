package work.starlings.android.host

import kotlinx.coroutines.delay

/** Suspends for the given number of milliseconds. */
internal suspend fun delayFor(millis: Long) = delay(millis)
