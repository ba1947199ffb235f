// Stand-in for Google Play services' com.google.android.gms.auth.api.identity.AuthorizationResult
// (play-services-auth): the outcome of an authorization; the stand-in never needs a consent screen.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

class AuthorizationResult internal constructor(
    val serverAuthCode: String?,
    val pendingIntent: PendingIntent? = null,
) {
    fun hasResolution(): Boolean = pendingIntent != null
}
