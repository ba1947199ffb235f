package work.starlings.android.api

import work.starlings.android.OwnerCredentials

/**
 * What the API client needs from the account session: the stored credentials,
 * renewal, and handling of a bearer the server rejected.
 */
interface OwnerSession {
  /** The currently stored credentials, or null when there are none. */
  fun credentials(): OwnerCredentials?

  /** Renews the session when it needs renewing. */
  suspend fun renewIfNeeded()

  /** Discards the stored bearer. */
  fun expire()

  /** Handles a bearer the server rejected. */
  suspend fun handleRejected()
}
