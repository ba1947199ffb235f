// Stand-in for Google Play services' com.google.android.gms.auth.api.identity.AuthorizationClient
// (play-services-auth). Google's sign-in service can't run here: an authorization that names a
// server client succeeds at once with a fresh one-time server auth code for the backend to redeem;
// one without a server client fails as Google's does. Its tasks are play-services-tasks' own.
package com.google.android.gms.auth.api.identity

import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AuthorizationClient internal constructor() {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val client = request.serverClientId?.takeIf { it.isNotBlank() }
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR)))
        return Tasks.forResult(AuthorizationResult("4/$client/${UUID.randomUUID()}"))
    }

    /** The consent screen's answer; the stand-in shows none, so its intent carries no result. */
    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        throw ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR))
}
