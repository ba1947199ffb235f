/*
 * Tests the rules Keep's jobs rest on, one case per rule, with KeepStandIn. The cases are: a QR
 * code read from a picture and handed to the item editor, a wrong passphrase, a write made at a
 * rotated key, recovery shares that don't match, ambiguous vault names in release requests, and
 * when a token counts as expiring. The QR test drives keepItemEditorTook with plain mutable states
 * in place of the editor screen.
 */
package work.starlings.android.keep

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.keep.ui.KeepQR
import work.starlings.android.keep.ui.keepItemEditorTook

/** The rules and error paths Keep's jobs rest on: codes read from pictures, refusals, stale keys, names. */
@RunWith(RobolectricTestRunner::class)
class KeepRulesTest {
    private val stand = KeepStandIn()
    /**
     * Read once at construction and used for the whole test.
     */
    private val session = stand.session

    @After fun stop() = stand.close()

    @Test fun aQrCodeInAPictureFillsTheCodeNameAndUsernameAndOtherCodesAreRefused() {
        val notice = mutableStateOf<String?>(null)
        val body = mutableStateOf(KeepItemBody())
        val name = mutableStateOf("")
        // KeepQR.decode reads the text back from the picture; !! asserts that it found a code.
        val read = KeepQR.decode(qr("otpauth://totp/Ops:robin?secret=JBFHX9CSUMMI2IFV&issuer=Ops"))!!
        keepItemEditorTook(stand.app, notice, body, name, read)
        // The issuer becomes the item's name, and the account after the colon becomes the
        // username.
        assertEquals("Ops" to "robin", name.value to body.value.username)
        assertEquals(stand.app.getString(R.string.keep_qr_added_for, "Ops"), notice.value)
        // A code that isn't an otpauth link only sets a refusal notice.
        keepItemEditorTook(stand.app, notice, body, name, KeepQR.decode(qr("https://example.org"))!!)
        assertEquals(stand.app.getString(R.string.keep_qr_not_totp), notice.value)
        // The totp field still holds the first code, stored as its parsed uri.
        assertEquals(KeepTOTP.parse(read)!!.uri, body.value.totp)
    }

    @Test fun aWrongPassphraseLeavesKeepLocked() = runBlocking {
        stand.unlocked()
        session.lock()
        // The wrong passphrase throws KeepCryptoError, and the session stays Locked.
        val refused = runCatching { session.unlock("not the passphrase at all") }.exceptionOrNull()
        assertTrue(refused is KeepCryptoError)
        assertTrue(session.state is KeepSession.State.Locked)
    }

    @Test fun writesAtAnOldKeyVersionAreRefusedAsStale() = runBlocking {
        stand.unlocked()
        val sam = stand.colleague("sam@org.example", "Sam")
        // The vault is created with the colleague as a member, so revoking them later rotates its
        // key.
        val vault = session.createVault("Shared", projectId = null, members = session.client.directory().filter { it.email == "sam@org.example" })
        // old is the detail read before rotation, carrying the first key version.
        val old = session.client.vault(vault.id)
        session.createItem("Wifi", KeepItemKind.LOGIN, KeepItemBody(password = "x"), old)
        session.revoke(session.client.vault(vault.id), "sam@org.example", session.client.directory())
        // Writing with old after the rotation is refused as StaleRotation.
        val stale = runCatching { session.createItem("Late", KeepItemKind.LOGIN, KeepItemBody(), old) }.exceptionOrNull()
        assertTrue(stale is KeepClientError.StaleRotation)
        // The revoked colleague can no longer read the vault.
        assertTrue(runCatching { sam.client.vault(vault.id) }.exceptionOrNull() is KeepClientError.Api)
    }

    @Test fun sharesThatDoNotMakeTheRecoveryKeyAreRefused() = runBlocking {
        stand.unlocked()
        val first = session.createRecoveryKey(listOf("robin@org.example", "sam@org.example"))
        val second = session.createRecoveryKey(listOf("robin@org.example", "sam@org.example"))
        // Each createRecoveryKey makes a new pair of shares, a and b; mixing first.a with second.b
        // is refused.
        val refused = runCatching { session.recoveryPrivateKey(first.a, second.b) }.exceptionOrNull()
        assertTrue(refused is KeepCryptoError)
        // Both halves of the second pair rebuild the session's current recovery key, so the second
        // call replaced the first.
        assertEquals(session.recoveryKey!!.publicKey, session.recoveryPrivateKey(second.a, second.b).publicKey)
    }

    @Test fun releasesNameVaultsByIdOrByAnUnambiguousName() = runBlocking {
        stand.unlocked()
        // "Café" and "cafe" differ only by case and accent, and a request for "CAFE" matches both,
        // so it fails as VAULT_AMBIGUOUS.
        val first = session.createVault("Café", projectId = null, members = emptyList())
        session.createVault("cafe", projectId = null, members = emptyList())
        fun request(vault: String) = KeepReleaseRequest("R-1", vault, "pin", "bot@org.example", "t", null, "k")
        val ambiguous = runCatching { session.resolveRelease(request("CAFE")) }.exceptionOrNull()
        assertEquals(KeepReleaseError.Kind.VAULT_AMBIGUOUS, (ambiguous as KeepReleaseError).kind)
        // A vault's id in upper case still finds the vault: the error that comes back is
        // ITEM_NOT_FOUND, for the item "pin".
        val missing = runCatching { session.resolveRelease(request(first.id.uppercase())) }.exceptionOrNull()
        assertEquals(KeepReleaseError.Kind.ITEM_NOT_FOUND, (missing as KeepReleaseError).kind)
    }

    @Test fun aTokenIsRenewedAWeekBeforeItEnds() {
        val now = System.currentTimeMillis()
        // credential(days) expires that many days from now, at 86,400,000 ms a day, written as an
        // ISO instant.
        fun credential(days: Long) = KeepCredential("t", java.time.Instant.ofEpochMilli(now + days * 86_400_000).toString(), "e", "a", "k")
        // Six days out counts as expiring soon and eight days does not, so the line lies at a
        // week.
        assertTrue(credential(6).expiresSoon(now))
        assertFalse(credential(8).expiresSoon(now))
        // An expiry of "never", which isn't an instant, also counts as expiring soon.
        assertTrue(credential(8).copy(expiresAt = "never").expiresSoon(now))
    }
}
