// Stand-in for Google Play services' com.google.android.gms.auth.api.identity.Identity
// (play-services-auth): Google's sign-in service can't run here. Hands out the stand-in
// AuthorizationClient.
package com.google.android.gms.auth.api.identity

import android.content.Context

object Identity {
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient()
}
