/*
 * Checks how ShareIntake.parse classifies ACTION_SEND text, and how ShareOutbox.drain treats each
 * item stored in a temporary directory. The drain test writes items with ascending timestamps. Its
 * callback succeeds, throws a 422 service error or throws an IOException depending on the item,
 * and the test checks the outcome map and what stays pending.
 */
package work.starlings.android.share

import android.content.Intent
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.api.StarlingsApiError

/** What a share becomes, and how the durable outbox keeps or lets go of what it couldn't send. */
@RunWith(RobolectricTestRunner::class)
class ShareOutboxTest {
    private fun send(text: String?, subject: String? = null) = ShareIntake.parse(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject),
    )

    @Test
    fun aSharedAddressIsALinkAndOtherTextANote() {
        // Surrounding spaces are trimmed. With only an address left, the share is a Link that
        // carries the subject as its title.
        assertEquals(ShareIntake.Shared.Link("https://acme.example/a", "A page"), send(" https://acme.example/a ", "A page"))
        // Text that merely contains an address stays a Note, with the whole text as its body.
        assertEquals(ShareIntake.Shared.Note("Call Ana about https://acme.example/a"), send("Call Ana about https://acme.example/a"))
        // Whitespace-only text parses to Empty.
        assertEquals(ShareIntake.Shared.Empty, send("  "))
        assertEquals("acme.example", ShareIntake.host("https://acme.example/a"))
    }

    @Test
    fun aTransientFailureKeepsTheItemAndWhatFollowsItInOrder() = runBlocking {
        val root = Files.createTempDirectory("outbox").toFile()
        val outbox = ShareOutbox(root, "https://acme.example", "robin@acme.example")
        // Each item's index is its timestamp, so a, b and c are written at 0, 1 and 2.
        listOf("a", "b", "c").forEachIndexed { i, id -> outbox.write(note(id, i.toLong())) }
        // An item for another workspace never surfaces here.
        outbox.write(note("x", 9).copy(workspaceOrigin = "https://other.example"))
        // A 422 maps to REFUSED and the item is let go. The 429 checked below maps to KEPT
        // instead.
        val refused = StarlingsApiError.Service("save", 422, null, null)
        val offline = java.io.IOException("offline")
        val outcomes = outbox.drain { item ->
            when (item.id) {
                "a" -> Unit
                "b" -> throw refused
                else -> throw offline
            }
        }
        assertEquals(
            mapOf("a" to ShareOutbox.Outcome.SENT, "b" to ShareOutbox.Outcome.REFUSED, "c" to ShareOutbox.Outcome.KEPT),
            outcomes,
        )
        // Only c remains: a was sent and b was refused.
        assertEquals(listOf("c"), outbox.pending().map { it.id })
        assertEquals(ShareOutbox.Outcome.KEPT, ShareOutbox.outcome(StarlingsApiError.Service("save", 429, null, null)))
        File(root, "").deleteRecursively()
        // Makes Unit the result of runBlocking, so the test method returns Unit.
        Unit
    }

    private fun note(id: String, at: Long) =
        ShareOutboxItem(id, at, "https://acme.example", ShareOutboxItem.Kind.NOTE, body = "note $id")
}
