/*
 * Stand-in control service, the records route: `POST /api/core/token` mints a records (Core)
 * token for the signed-in owner's device. The tokens live in [CoreTokens], which the stand-in
 * records service (work.starlings.stubs.core.CoreService) checks bearers against. An owner whose
 * email is in [CoreTokens.withoutAccount] is refused with core_account_missing.
 */
package work.starlings.stubs.control

import java.time.Instant
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CoreTokenRequest
import work.starlings.contracts.CoreTokenResponse

/** The records tokens the control service has issued, in memory. */
class CoreTokens(private val control: ControlService) {
    class Issued(val token: String, val email: String, val deviceName: String, val expiresAt: Instant)

    /** How long a new token lives, in seconds; the app re-mints when less than a week is left. */
    @Volatile var ttlSeconds = 30 * 86_400L
    val scopes = listOf("records:read", "records:write")
    val withoutAccount = mutableSetOf<String>()
    val issued = mutableListOf<Issued>()

    fun now(): Instant = Instant.ofEpochSecond(control.nowSeconds())

    fun mint(owner: ControlService.Owner, deviceName: String): Issued = synchronized(issued) {
        val token = ControlService.base64Url(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
        Issued(token, owner.email, deviceName, now().plusSeconds(ttlSeconds)).also { issued += it }
    }

    /** The live token [bearer] names; null when unknown or expired. */
    fun holder(bearer: String): Issued? = synchronized(issued) {
        issued.firstOrNull { it.token == bearer && it.expiresAt.isAfter(now()) }
    }
}

fun ControlService.coreRoutes(): CoreTokens {
    val tokens = CoreTokens(this)
    route("POST", "/api/core/token") { call ->
        val request = call.read(CoreTokenRequest.serializer())
        val owner = call.signedIn
        if (owner.email in tokens.withoutAccount) {
            throw ControlService.Refused(409, ControlErrorCodeValue.CORE_ACCOUNT_MISSING, "No records account for ${owner.email}")
        }
        val issued = tokens.mint(owner, request.deviceName ?: "Device")
        json(CoreTokenResponse.serializer(), CoreTokenResponse(issued.token, tokens.scopes, issued.expiresAt.toString(), issued.email))
    }
    return tokens
}
