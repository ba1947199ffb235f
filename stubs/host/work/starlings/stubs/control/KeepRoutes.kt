/*
 * Stand-in control service, the Keep route: `POST /api/keep/token` mints a Keep token for the
 * signed-in owner's device. The tokens live in [KeepTokens], which the stand-in Keep service
 * (work.starlings.stubs.keep.KeepService) checks bearers against, lists and revokes.
 */
package work.starlings.stubs.control

import java.time.Instant
import java.util.UUID
import work.starlings.contracts.KeepTokenRequest
import work.starlings.contracts.KeepTokenResponse

/** The Keep tokens the control service has issued, in memory. */
class KeepTokens(private val control: ControlService) {
    class Issued(
        val id: String,
        val token: String,
        val email: String,
        val name: String,
        val deviceName: String,
        val createdAt: Instant,
        val expiresAt: Instant,
    ) {
        @Volatile var lastUsedAt: Instant? = null
        @Volatile var revokedAt: Instant? = null
    }

    /** How long a new token lives, in seconds; the app relinks when less than a week is left. */
    @Volatile var ttlSeconds = 30 * 86_400L

    val issued = mutableListOf<Issued>()

    /** Each release Keep approved, by release id: a thread's release card names its vault and end. */
    val releases = java.util.concurrent.ConcurrentHashMap<String, work.starlings.android.keep.KeepRelease>()

    fun now(): Instant = Instant.ofEpochSecond(control.nowSeconds())

    fun mint(owner: ControlService.Owner, deviceName: String): Issued = synchronized(issued) {
        val token = ControlService.base64Url(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
        Issued(UUID.randomUUID().toString(), token, owner.email, owner.name, deviceName, now(), now().plusSeconds(ttlSeconds))
            .also { issued += it }
    }

    /** The live token [bearer] names, marked used; null when unknown, revoked or expired. */
    fun holder(bearer: String): Issued? = synchronized(issued) {
        issued.firstOrNull { it.token == bearer && it.revokedAt == null && it.expiresAt.isAfter(now()) }
            ?.also { it.lastUsedAt = now() }
    }
}

fun ControlService.keepRoutes(): KeepTokens {
    val tokens = KeepTokens(this)
    route("POST", "/api/keep/token") { call ->
        val request = call.read(KeepTokenRequest.serializer())
        val issued = tokens.mint(call.signedIn, request.deviceName ?: "Device")
        json(KeepTokenResponse.serializer(), KeepTokenResponse(issued.token, issued.expiresAt.toString(), issued.email))
    }
    return tokens
}
