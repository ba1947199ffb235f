package work.starlings.android

import android.content.Context
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The owner session of one workspace, sealed in its own [SealedFile] under an Android Keystore
 * key. The device id is one per install, shared by every workspace and kept across sign-outs.
 */
class KeystoreSessionVault(context: Context, webOrigin: String) : SessionVault {
    private val file = SealedFile(context, "session", SealedFile.nameFor(webOrigin), "owner-session")
    private val device = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    /** Unreadable or malformed contents read as no session. */
    override fun load(): OwnerCredentials? = file.read()?.let { data ->
        runCatching { Json.decodeFromString(OwnerCredentials.serializer(), data.decodeToString()) }.getOrNull()
    }

    override fun save(credentials: OwnerCredentials) {
        file.write(Json.encodeToString(OwnerCredentials.serializer(), credentials).toByteArray())
    }

    override fun clear() {
        file.delete()
    }

    override fun deviceId(): String = device.getString(DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { device.edit().putString(DEVICE_ID, it).apply() }

    private companion object {
        const val DEVICE_ID = "device_id"
    }
}
