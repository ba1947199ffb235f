package work.starlings.android.keep

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import work.starlings.android.api.KeepRoutes
import work.starlings.android.api.SignedInControl
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.keep.KeepService

/**
 * The stand-in control service with its first member signed in, the stand-in Keep service beside
 * it, and a Keep session joined as KeepAccess joins one: a token from the control service kept in
 * the device's sealed token store, a client on the Keep origin with that token.
 */
internal class KeepStandIn(clock: () -> Long = { android.os.SystemClock.elapsedRealtime() }) : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val signed = SignedInControl(app)
    val keep = KeepService.beside(signed.control)
    val store = KeepTokenStore(app, signed.origin)
    var credential: KeepCredential? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val session = KeepSession(KeepClient({ keep.origin.toHttpUrl() }, { credential?.token }), scope, clock = clock)

    /** As KeepAccess.link: a Keep token for this device, stored sealed, then the session reads who it is. */
    fun link() = runBlocking {
        val response = signed.client.call(KeepRoutes.token(SignedInControl.DEVICE))
        credential = KeepCredential(response.token, response.expiresAt, response.email, signed.origin, keep.origin)
            .also(store::save)
        session.refresh()
    }

    /** Linked and set up with [passphrase]. */
    fun unlocked(passphrase: String = PASSPHRASE) = apply {
        link()
        runBlocking { session.enrol(passphrase) }
    }

    /** Another colleague, enrolled in Keep through a session of their own. */
    fun colleague(email: String, name: String): KeepSession {
        val owner = ControlService.Owner("owner-$email", email, name).also { signed.control.members += it }
        val token = keep.tokens.mint(owner, "Phone").token
        return KeepSession(KeepClient({ keep.origin.toHttpUrl() }, { token }), scope).also {
            runBlocking { it.refresh(); it.enrol("$name's long passphrase") }
        }
    }

    override fun close() {
        scope.cancel()
        keep.stop()
        signed.close()
    }

    companion object {
        const val PASSPHRASE = "correct horse battery staple"
    }
}

/** A picture of [text]'s QR code. */
internal fun qr(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
    return Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    }
}
