/*
 * Stand-in control service: the workspace descriptor, owner sign-in and sessions. Sign-in is a
 * plain stand-in with no identity provider: `auth/native/start` redirects at once to the callback
 * with a code for the member its `login_hint` names, else ControlService.signInAs. The code is redeemed against its PKCE challenge; access
 * tokens are HS256 JWTs whose `exp` the app reads (ControlService.accessTtlSeconds), refresh tokens
 * are opaque and rotate on each refresh. A stale or revoked access token is refused with 401
 * owner_auth_required.
 */
package work.starlings.stubs.control

import java.net.URLEncoder
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.DeviceRevokeRequest
import work.starlings.contracts.NativeClient
import work.starlings.contracts.NativeSignInRedeemRequest
import work.starlings.contracts.OwnerDeviceSummary
import work.starlings.contracts.OwnerDevicesResponse
import work.starlings.contracts.OwnerRoomConfiguration
import work.starlings.contracts.OwnerRoomResponse
import work.starlings.contracts.OwnerSessionResponse
import work.starlings.contracts.OwnerSessionResponseOwner
import work.starlings.contracts.SessionRefreshRequest
import work.starlings.contracts.WorkspaceDescriptor
import work.starlings.contracts.WorkspaceDescriptorIdentity
import work.starlings.contracts.WorkspaceDescriptorMinClient
import work.starlings.stubs.control.ControlService.Owner
import work.starlings.stubs.control.ControlService.Refused

/** The owners' signed-in devices and the tokens issued to them. */
class OwnerSessions(private val service: ControlService) {
    private class Device(val owner: Owner, val id: String, val client: NativeClient, val label: String, val issuedAt: Long) {
        var renewedAt = issuedAt
    }

    private class Pending(val challenge: String, val owner: Owner, val expiresAt: Long)

    private val random = SecureRandom()
    private val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "HmacSHA256")
    private val codes = HashMap<String, Pending>()
    private val devices = LinkedHashMap<Pair<String, String>, Device>()
    private val refreshTokens = HashMap<String, Pair<Device, Long>>()

    /** A one-time code for [owner], bound to the PKCE [challenge], good for five minutes. */
    fun code(challenge: String, owner: Owner): String =
        token().also { codes[it] = Pending(challenge, owner, service.nowSeconds() + 300) }

    fun redeem(request: NativeSignInRedeemRequest): OwnerSessionResponse {
        val pending = codes.remove(request.code)?.takeIf { it.expiresAt > service.nowSeconds() }
            ?: throw Refused(400, ControlErrorCodeValue.OAUTH_FAILED, "That sign-in has expired. Try again.")
        if (ControlService.base64Url(ControlService.sha256(request.verifier)) != pending.challenge) {
            throw Refused(400, ControlErrorCodeValue.OAUTH_FAILED, "That sign-in could not be verified.")
        }
        if (service.members.none { it.email == pending.owner.email }) {
            throw Refused(403, null, "${pending.owner.email} isn’t a member of this workspace.")
        }
        val device = Device(pending.owner, request.deviceId, request.client, request.deviceName, service.nowSeconds())
        forget(device.owner, device.id)
        devices[device.owner.sub to device.id] = device
        return issue(device)
    }

    fun refresh(request: SessionRefreshRequest): OwnerSessionResponse {
        val (device, expiresAt) = refreshTokens.remove(request.refreshToken)
            ?.takeIf { (device, expiresAt) -> expiresAt > service.nowSeconds() && devices[device.owner.sub to device.id] === device }
            ?: throw Refused(401, ControlErrorCodeValue.SESSION_EXPIRED, "Your session has ended. Sign in again.")
        device.renewedAt = service.nowSeconds()
        return issue(device)
    }

    /** The owner and device a valid, unexpired access token was issued to; null for any other. */
    fun holder(token: String): Pair<Owner, String>? {
        val parts = token.split('.')
        if (parts.size != 3 || ControlService.base64Url(sign("${parts[0]}.${parts[1]}")) != parts[2]) return null
        val claims = runCatching { Json.parseToJsonElement(String(java.util.Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        if (claims.getValue("exp").jsonPrimitive.long <= service.nowSeconds()) return null
        val device = devices[claims.getValue("sub").jsonPrimitive.content to claims.getValue("device_id").jsonPrimitive.content] ?: return null
        return device.owner to device.id
    }

    /** Signs [deviceId] out: its tokens stop working. */
    fun revoke(owner: Owner, deviceId: String) {
        if (!forget(owner, deviceId)) throw Refused(404, ControlErrorCodeValue.DEVICE_NOT_FOUND, "That device isn’t signed in.")
    }

    fun devices(owner: Owner, current: String?): OwnerDevicesResponse = OwnerDevicesResponse(
        devices.values.filter { it.owner.sub == owner.sub }.map {
            OwnerDeviceSummary(it.id, it.client, it.label, issuedAt = it.issuedAt * 1000, renewedAt = it.renewedAt * 1000, current = it.id == current)
        },
    )

    private fun forget(owner: Owner, deviceId: String): Boolean {
        val device = devices.remove(owner.sub to deviceId) ?: return false
        refreshTokens.values.removeAll { it.first === device }
        return true
    }

    private fun issue(device: Device): OwnerSessionResponse {
        val now = service.nowSeconds()
        val header = ControlService.base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject {
            put("sub", device.owner.sub)
            put("email", device.owner.email)
            put("device_id", device.id)
            put("iat", now)
            put("exp", now + service.accessTtlSeconds)
        }
        val payload = ControlService.base64Url(claims.toString().toByteArray())
        val access = "$header.$payload." + ControlService.base64Url(sign("$header.$payload"))
        val refresh = token().also { refreshTokens[it] = device to now + 30 * 86_400 }
        return OwnerSessionResponse(access, refresh, OwnerSessionResponseOwner(device.owner.sub, device.owner.email, device.owner.name))
    }

    private fun sign(text: String): ByteArray = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(text.toByteArray())

    private fun token(): String = ControlService.base64Url(ByteArray(32).also(random::nextBytes))
}

/** The room an owner hosts: the local part of their address. */
fun roomSlug(owner: Owner): String = owner.email.substringBefore('@').lowercase()

internal fun ControlService.authRoutes() {
    route("GET", "/.well-known/meet", owner = false) {
        json(
            WorkspaceDescriptor.serializer(),
            WorkspaceDescriptor(
                version = 1,
                name = "Starlings",
                webOrigin = origin,
                apiOrigin = origin,
                publicWebOrigin = origin,
                identity = WorkspaceDescriptorIdentity(domains = members.map { it.email.substringAfter('@') }.distinct()),
                services = services,
                brand = brand,
                minClient = WorkspaceDescriptorMinClient(),
            ),
        )
    }
    route("GET", "/api/auth/native/start", owner = false) { call ->
        val challenge = call.query("code_challenge")
        val callback = call.query("callback")
        if (challenge.isNullOrEmpty() || callback.isNullOrEmpty()) {
            throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "A sign-in needs a code challenge and a callback.")
        }
        fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
        // The account chosen on the sign-in page: login_hint names it, else signInAs.
        val chosen = call.query("login_hint")?.let { hint -> members.firstOrNull { it.email.equals(hint, true) } ?: Owner("owner-$hint", hint, hint) }
        val code = sessions.code(challenge, chosen ?: signInAs)
        MockResponse.Builder().code(302)
            .setHeader("location", "$callback?code=${enc(code)}&state=${enc(call.query("state").orEmpty())}").build()
    }
    route("POST", "/api/auth/native/redeem", owner = false) { call ->
        json(OwnerSessionResponse.serializer(), sessions.redeem(call.read(NativeSignInRedeemRequest.serializer())))
    }
    route("POST", "/api/auth/refresh", owner = false) { call ->
        json(OwnerSessionResponse.serializer(), sessions.refresh(call.read(SessionRefreshRequest.serializer())))
    }
    route("GET", "/api/auth/devices") { call ->
        json(OwnerDevicesResponse.serializer(), sessions.devices(call.signedIn, call.deviceId))
    }
    route("POST", "/api/auth/devices/revoke") { call ->
        sessions.revoke(call.signedIn, call.read(DeviceRevokeRequest.serializer()).deviceId)
        json(OwnerDevicesResponse.serializer(), sessions.devices(call.signedIn, call.deviceId))
    }
    route("GET", "/api/owner/room") { call ->
        val owner = call.signedIn
        json(OwnerRoomResponse.serializer(), OwnerRoomResponse(OwnerRoomConfiguration(roomSlug(owner), owner.sub, owner.email, owner.name)))
    }
}
