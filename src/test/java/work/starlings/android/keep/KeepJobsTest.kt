/*
 * Runs Keep's jobs through KeepSession and its KeepClient against KeepStandIn, with a clock the
 * test owns. Most tests unlock with stand.unlocked and create a vault. They then alternate session
 * writes with fresh reads of session.client.vault, because item writes, opens, grants and revokes
 * each take the vault detail read just before them. Colleagues get sessions of their own, so a
 * second member can open what the first shared.
 */
package work.starlings.android.keep

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.api.SignedInControl

/** Keep's jobs through KeepSession and KeepClient against the stand-in Keep service: the idle lock, editing an item, members and key rotation, releases, tokens and audit. The jobs on their screens are in KeepScreensTest. */
@RunWith(RobolectricTestRunner::class)
class KeepJobsTest {
    /**
     * now is read through KeepStandIn's clock lambda, so the test moves Keep's time by assigning
     * it.
     */
    private var now = 0L
    private val stand = KeepStandIn { now }
    /**
     * A getter, so each use reads the stand's current session.
     */
    private val session get() = stand.session

    @After fun stop() = stand.close()

    @Test fun linksWithATokenKeptSealedAndLocksWhenIdle() {
        stand.link()
        // Linking stores the stand's credential under the Keep origin.
        assertEquals(stand.credential, stand.store.load(stand.keep.origin))
        // Linked, but unenrolled until a passphrase is set.
        assertTrue(session.state is KeepSession.State.Unenrolled)
        runBlocking { session.enrol(KeepStandIn.PASSPHRASE) }
        assertTrue(session.isUnlocked)
        // 15 × 60 × 1000 ms is 15 minutes; after that much idle time checkIdle reports true and
        // the state moves to Locked.
        now += 15 * 60 * 1000L
        assertTrue(session.checkIdle())
        assertTrue(session.state is KeepSession.State.Locked)
    }

    @Test fun createsEditsOpensAndDeletesAnItem() = runBlocking {
        stand.unlocked()
        val vault = session.createVault("Ops", projectId = null, members = emptyList())
        // Generates with the options of the first preset.
        val password = KeepPasswordGenerator.generate(KeepPasswordPreset.all.first().options)
        // seed parses the same secret that is stored on the item, so codes from the two can be
        // compared.
        val seed = KeepTOTP.parse("otpauth://totp/Ops:robin?secret=JBFHX9CSUMMI2IFV&issuer=Ops")!!
        session.createItem("Router", KeepItemKind.LOGIN, KeepItemBody("admin", password, totp = "JBFHX9CSUMMI2IFV"), session.client.vault(vault.id))
        var detail = session.client.vault(vault.id)
        val item = detail.items.single()
        val opened = session.open(item, detail)
        assertEquals(password, opened.password)
        // The seed and the stored totp must give the same code for the same time argument, so the
        // secret survives being stored and opened.
        assertEquals(seed.code(59), KeepTOTP.parse(opened.totp)!!.code(59))
        // updateItem takes the old item and the detail it came from; the new body is the opened
        // one with only the notes changed.
        session.updateItem(item, "Router admin", item.kind, opened.copy(notes = "rack 2"), detail)
        detail = session.client.vault(vault.id)
        assertEquals("rack 2", session.open(detail.items.single(), detail).notes)
        session.deleteItem(detail.items.single(), detail)
        assertTrue(session.client.vault(vault.id).items.isEmpty())
        // The vault still counts one member, its creator.
        assertEquals(1, session.vaults.single().memberCount)
    }

    @Test fun managesAVaultsMembersRotatesTheKeyAndDeletesIt() = runBlocking {
        stand.unlocked()
        val sam = stand.colleague("sam@org.example", "Sam")
        var vault = session.createVault("Shared", projectId = "p-1", members = emptyList())
        session.createItem("Wifi", KeepItemKind.LOGIN, KeepItemBody(password = "hunter22"), session.client.vault(vault.id))
        // grant takes the colleague's directory entry, found by email, and returns the updated
        // vault.
        vault = session.grant(session.client.vault(vault.id), session.client.directory().first { it.email == "sam@org.example" })
        val seen = sam.client.vault(vault.id)
        // The colleague opens the item with their own session, which shows the grant gave them the
        // vault key.
        assertEquals("hunter22", sam.open(seen.items.single(), seen).password)
        vault = session.revoke(session.client.vault(vault.id), "sam@org.example", session.client.directory())
        // Revoking rotated the key to version 2. The remaining member can still open the item
        // under the new key, and the revoked member is gone from the service's member map.
        assertEquals(2, vault.keyVersion)
        assertFalse(stand.keep.vaults.getValue(vault.id).members.containsKey("sam@org.example"))
        assertEquals("hunter22", session.open(vault.items.single(), vault).password)
        val activity = session.client.audit(vault.id).map { it.kind }
        // Each step left its audit kind.
        assertTrue(activity.containsAll(listOf("vault.created", "item.created", "member.granted", "vault.rotated")))
        // vault(forProject) finds the vault by the projectId it was created with.
        assertEquals(vault.id, session.vault(forProject = "p-1")?.id)
        session.deleteVault(vault)
        assertTrue(session.vaults.isEmpty())
    }

    @Test fun approvesAndEndsAReleaseAndListsTokensAndAudit() = runBlocking {
        stand.unlocked()
        val vault = session.createVault("Deploy", projectId = null, members = emptyList())
        session.createItem("Registry", KeepItemKind.LOGIN, KeepItemBody(password = "s3cret"), session.client.vault(vault.id))
        val agentKey = KeepCrypto.generateStaffKeypair()
        // The request names vault "deploy" and item "registry" in lower case, though they were
        // created as "Deploy" and "Registry", and the requester's email in mixed case;
        // resolveRelease still finds both.
        val request = KeepReleaseRequest("R-1", "deploy", "registry", "Bot@Org.example", "ship", null, agentKey.publicKey)
        val (found, item) = session.resolveRelease(request)
        val release = session.release(request, found, item, 600)
        assertEquals("approved", release.status)
        // Ending the release by vault id and release id returns it with status "ended".
        assertEquals("ended", session.endRelease(found.id, release.id).status)
        val tokens = session.client.deviceTokens()
        // The only device token listed is the one named SignedInControl.DEVICE.
        assertEquals(listOf(SignedInControl.DEVICE), tokens.map { it.name })
        session.client.revokeDeviceToken(tokens.single().id)
        // Once that token is revoked, the session's next call is refused as Unauthorized, which
        // shows it was the session's own token.
        assertTrue(runCatching { session.client.recentAudit() }.exceptionOrNull() is KeepClientError.Unauthorized)
    }
}
