/*
 * Checks, through wireJson, that an error body ignores keys it doesn't know and keeps codes it
 * doesn't know, that an open enum reads aliases and writes unknown values back as read, and that
 * the inbox union picks its arm by "source".
 */
package work.starlings.contracts

import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The wire format the app shares with its services, through [wireJson]. */
class WireTest {
    @Test fun errorBodyDecodesWithUnknownKeysAndOpenCodes() {
        val body = wireJson.decodeFromString(
            ControlErrorBody.serializer(),
            """{"error":"sign in again","code":"owner_auth_required","request_id":"r1","extra":1}""",
        )
        // "extra" has no field, yet the decode doesn't fail.
        assertEquals(ControlErrorCodeValue.OWNER_AUTH_REQUIRED, body.code)
        assertEquals("r1", body.requestId)
        val unknown = wireJson.decodeFromString(ControlErrorBody.serializer(), """{"error":"x","code":"new_code"}""")
        // A code with no constant still decodes, its raw string kept in value.
        assertEquals("new_code", unknown.code?.value)
    }

    @Test fun openEnumsReadAliasesAndKeepUnknownValues() {
        val kinds = wireJson.decodeFromString(ListSerializer(ThreadKind.serializer()), """["partner","dm","later"]""")
        // "partner" reads as the alias of ORGANIZATION; "later" has no constant, so only the first
        // two are compared.
        assertEquals(listOf(ThreadKind.ORGANIZATION, ThreadKind.DM), kinds.take(2))
        // Encoding writes the alias under its own name and "later" back unchanged.
        assertEquals("""["organization","dm","later"]""", wireJson.encodeToString(ListSerializer(ThreadKind.serializer()), kinds))
    }

    @Test fun unionsDispatchOnTheirKeyAndKeepUnknownArms() {
        val items = wireJson.decodeFromString(
            ListSerializer(InboxItemSerializer),
            """[{"source":"note","key":"n1","at":5,"note":{"id":"q1","body":"Call Ana","source":"home","state":"open","created_at":"2026-12-01T10:00:00Z","updated_at":"2026-12-01T10:00:00Z"}},
                {"source":"poll","key":"p1"}]""".trimIndent(),
        )
        assertEquals(listOf("note", "poll"), items.map { it.source })
        // "poll" has no arm of its own, so it lands in Other.
        assertTrue(items[1] is InboxItem.Other)
        // Other re-encodes to the JSON it was read from, key order included.
        assertEquals("""{"source":"poll","key":"p1"}""", wireJson.encodeToString(InboxItemSerializer, items[1]))
    }
}
