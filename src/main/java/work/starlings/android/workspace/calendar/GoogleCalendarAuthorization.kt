/*
 * Builds Google's authorization request for calendar access and recognizes an authorization the
 * user cancelled.
 */
package work.starlings.android.workspace.calendar

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope

object GoogleCalendarAuthorization {
    val calendarScopes: List<String> =
        listOf(
            "https://www.googleapis.com/auth/calendar.events",
            "https://www.googleapis.com/auth/calendar.calendarlist.readonly",
            "https://www.googleapis.com/auth/calendar.events.freebusy",
        )
    /**
     * Three calendar scopes plus openid and email, five scopes in all.
     */
    val scopes: List<String> = calendarScopes + listOf("openid", "email")

    /**
     * Offline access for serverClientId makes the result carry a one-time server auth code; true
     * forces a code that yields a refresh token.
     */
    fun request(serverClientId: String): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(scopes.map(::Scope))
            .requestOfflineAccess(serverClientId, true)
            .build()

    /**
     * Only an ApiException with CANCELED status counts; any other error returns false.
     */
    fun isCancel(error: Throwable): Boolean =
        error is ApiException && error.statusCode == CommonStatusCodes.CANCELED
}
