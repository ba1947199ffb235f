/*
 * Checks the pure rules behind the Docs screens without Android: what an edit sends, how paths map
 * to routes, how the rail groups documents by subject, which pasted links are kept and how signer
 * text is split. Each test calls the rule objects directly and compares plain values or encoded
 * JSON.
 */
package work.starlings.android.docs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import work.starlings.android.workspace.docs.DocsDocumentSummary
import work.starlings.android.workspace.docs.DocsEditFields
import work.starlings.android.workspace.docs.DocsEditing
import work.starlings.android.workspace.docs.DocsFiling
import work.starlings.android.workspace.docs.DocsRoute
import work.starlings.android.workspace.docs.DocsRules
import work.starlings.android.workspace.docs.DocsShare
import work.starlings.android.workspace.docs.DocsSubject
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/** The rules the Docs jobs rest on: what a save sends, links, the rail's subject groups, pasted links and signers. */
class DocsRulesTest {
    /**
     * Every summary shares fixed fields with an empty hash and version 1; only the id, which also
     * fills path, slug and title, and the subjects vary.
     */
    private fun summary(id: String, vararg subjects: DocsSubject) = DocsDocumentSummary(
        id = id, path = "/work/$id", slug = id, title = id, kind = "markdown", visibility = "internal", status = "active",
        sourceSystem = "native", editable = true, version = 1, byteSize = 0, contentHash = "", tags = emptyList(),
        subjects = subjects.toList(), createdAt = "2026-03-02T09:00:00Z", updatedAt = "2026-03-02T09:00:00Z",
    )

    @Test fun aSaveSendsOnlyWhatChangedAndTheHashItWasMadeAgainst() {
        val saved = DocsEditFields("Notes", "Body", "meeting")
        // Only trailing spaces on the title differ, and update answers null, so there is nothing
        // to send.
        assertNull(DocsEditing.update(saved, DocsEditFields("Notes  ", "Body", "meeting"), "h1"))
        val body = DocsEditing.update(saved, DocsEditFields("Notes", "Body 2", "meeting"), "h1")!!.encode()
        // The encoded update carries just the changed field plus the hash the edit was made
        // against.
        assertEquals("""{"body_md":"Body 2","if_content_hash":"h1"}""", body)
        // Clearing the category is sent as an explicit null rather than left out, so the server
        // can tell a clear from no change.
        assertEquals("""{"category":null,"if_content_hash":"h1"}""", DocsEditing.update(saved, DocsEditFields("Notes", "Body", null), "h1")!!.encode())
    }

    @Test fun aDraftWinsOnlyWhereItDiffersFromTheServer() {
        // A null draft and an empty draft over a null server text both lose; a draft differing
        // from the server wins.
        assertEquals(listOf(false, false, true), listOf(DocsEditing.draftWins(null, "a"), DocsEditing.draftWins("", null), DocsEditing.draftWins("b", "a")))
    }

    @Test fun docsLinksAreRead() {
        // Percent-escapes are decoded both in the document path and in the folder query.
        assertEquals(DocsRoute.Document("a b"), DocsRoute.parse("/docs/document/a%20b"))
        assertEquals(DocsRoute.Folder("/work/plans"), DocsRoute.parse("/docs?folder=%2Fwork%2Fplans"))
        assertEquals(DocsRoute.NewDocument, DocsRoute.parse("/docs?new=document"))
        assertEquals(DocsRoute.Rail, DocsRoute.parse("/docs"))
        // Paths outside docs give null rather than a route.
        assertNull(DocsRoute.parse("/team"))
    }

    @Test fun theRailGroupsWrittenDocumentsByTheirSubjectsOfOneKind() {
        val harbour = CrmSubjectWire(id = "p1", kind = CrmSubjectKind.PROJECT, title = "Harbour", status = "open")
        val atlas = CrmSubjectWire(id = "p2", kind = CrmSubjectKind.PROJECT, title = "Atlas", status = "open")
        val written = listOf(
            summary("a", DocsSubject(kind = "project", subjectId = "p1")),
            summary("b", DocsSubject(kind = "project", subjectId = "p1"), DocsSubject(kind = "project", subjectId = "p2")),
            summary("c", DocsSubject(kind = "lead", subjectId = "p2")),
        )
        // Only subjects of the asked kind count: document c's subject shares an id with a project
        // but is a lead, so it is ignored.
        val groups = DocsRules.groups(written, listOf(harbour, atlas), CrmSubjectKind.PROJECT)
        // One project is on documents a and b, giving 2; the other is on b alone, giving 1.
        assertEquals(listOf("Harbour" to 2, "Atlas" to 1), groups.map { it.subject.title to it.count })
        assertEquals("project", groups.first().docsKind)
    }

    @Test fun onlyAWholeHttpsLinkIsSavedAndSignersAreTheAddressesTyped() {
        // Plain http is refused, a link with a space inside is refused, and surrounding spaces are
        // trimmed before the link is kept.
        assertEquals(listOf(null, null, "https://a.example/x"), listOf("http://a.example", "https://a.example/x y", " https://a.example/x ").map(DocsFiling::httpsLink))
        // Commas, semicolons and newlines all separate signers, and a piece that is not an address
        // is dropped.
        assertEquals(listOf("ada@x.org", "bo@x.org"), DocsShare.signers("ada@x.org, bo@x.org;\nnot-an-address").map { it.email })
    }
}
