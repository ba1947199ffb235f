package work.starlings.android.api

import android.content.Context
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import work.starlings.android.KeystoreSessionVault
import work.starlings.android.OwnerApi
import work.starlings.android.OwnerSessionRenewer
import work.starlings.android.OwnerSignInAttempt
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.device.AndroidKeyStore

/**
 * Shared test support: the stand-in control service started in-process, an owner signed in
 * through the app's own sign-in classes (the browser's part played here: follow `start` to the
 * callback), and a [client] on that session. Close it to stop the service.
 */
class SignedInControl(context: Context) : Closeable {
    val control = ControlService()
    val origin = control.start()
    val vault = KeystoreSessionVault(context, origin).also { AndroidKeyStore.install() }
    private val api = OwnerApi(origin)
    private val renewer = OwnerSessionRenewer(vault) { refreshToken, deviceId -> api.refresh(refreshToken, deviceId, DEVICE) }

    /** As OwnerAccount.session joins the vault and the renewer. */
    val session = object : OwnerSession {
        override fun credentials() = vault.load()
        override suspend fun renewIfNeeded() { renewer.renewIfNeeded() }
        override suspend fun handleRejected() { renewer.handleRejected() }
        override fun expire() = vault.clear()
    }
    val snapshots = SnapshotCache(File(context.cacheDir, "snapshots"), origin)
    val client = StarlingsClient(origin, session, snapshots)

    init {
        val attempt = OwnerSignInAttempt(origin)
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val callback = browser.newCall(Request.Builder().url(attempt.startUrl).build()).execute().use { it.header("location")!! }
        val code = (attempt.read(callback) as OwnerSignInAttempt.Result.Code).code
        runBlocking { vault.save(api.redeem(attempt, code, vault.deviceId(), DEVICE)) }
    }

    override fun close() = control.stop()

    companion object {
        const val DEVICE = "Robolectric"
    }
}
