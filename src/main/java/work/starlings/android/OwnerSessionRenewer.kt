package work.starlings.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Renews the owner's access token: renew just before expiry, and when renewal
 * is refused, clear the stored session.
 *
 * The clock and the network call are injected, so this decision logic has no
 * Android dependencies.
 *
 * Renewals are serialized by a mutex, so concurrent callers that find the token
 * expired at the same time do not each start their own refresh.
 */
class OwnerSessionRenewer(
    private val vault: SessionVault,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    /** The network call: present `refreshToken`, get new credentials back. */
    private val refresh: suspend (refreshToken: String, deviceId: String) -> OwnerCredentials,
) {
    private val lock = Mutex()

    /** Renew only if the access token is near expiry, or when `force` is set. */
    suspend fun renewIfNeeded(force: Boolean = false): SessionRenewal = lock.withLock {
        val credentials = vault.load() ?: return@withLock SessionRenewal.NOTHING_TO_RENEW
        val refreshToken = credentials.refreshToken ?: return@withLock SessionRenewal.NOTHING_TO_RENEW
        if (!force && !OwnerAccessToken.expiresSoon(credentials.accessToken, clock())) {
            return@withLock SessionRenewal.STILL_VALID
        }
        val fresh = try {
            refresh(refreshToken, vault.deviceId())
        } catch (refusal: ServiceStatus) {
            return@withLock if (isRefusal(refusal.status)) {
                vault.clear()
                SessionRenewal.REFUSED
            } else {
                SessionRenewal.UNAVAILABLE
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A transport failure is not a rejection: keep the session so a
            // later request can try again.
            return@withLock SessionRenewal.UNAVAILABLE
        }
        vault.save(fresh)
        SessionRenewal.RENEWED
    }

    /**
     * Handle a request the service rejected: force a renewal, and sign out when
     * there is nothing to renew. Returns whether the owner is now signed out.
     */
    suspend fun handleRejected(): Boolean =
        when (renewIfNeeded(force = true)) {
            SessionRenewal.NOTHING_TO_RENEW -> {
                // No refresh token to renew with: sign out.
                vault.clear()
                true
            }
            SessionRenewal.REFUSED -> true
            else -> false
        }

    companion object {
        /** Only these statuses mean the server refused to renew; anything else is transport. */
        fun isRefusal(status: Int): Boolean = status == 401 || status == 403
    }
}
