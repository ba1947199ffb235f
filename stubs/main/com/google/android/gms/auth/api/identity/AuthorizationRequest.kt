// Stand-in for Google Play services' com.google.android.gms.auth.api.identity.AuthorizationRequest
// (play-services-auth): the scopes asked for and the server client that will redeem the code.
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(
    val requestedScopes: List<Scope>,
    val serverClientId: String?,
) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        private var serverClientId: String? = null

        fun setRequestedScopes(scopes: List<Scope>): Builder = apply { this.scopes = scopes }

        fun requestOfflineAccess(serverClientId: String, forceCodeForRefreshToken: Boolean): Builder =
            apply { this.serverClientId = serverClientId }

        fun build(): AuthorizationRequest = AuthorizationRequest(scopes, serverClientId)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
