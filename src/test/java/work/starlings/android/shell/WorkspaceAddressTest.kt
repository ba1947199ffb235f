/*
 * Checks how WorkspaceAddress turns typed text into an origin. Text is trimmed and lower-cased,
 * https is added, and the path and default port are dropped. Plain http is refused unless the host
 * is loopback or development mode is on.
 */
package work.starlings.android.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import work.starlings.android.WorkspaceAddress

/** The typed-address rules the add-workspace sheet and every origin comparison rest on. */
class WorkspaceAddressTest {
    @Test
    fun typedAddressesBecomeOrigins() {
        // A bare name with surrounding spaces gains the workspace.example domain and https.
        assertEquals("https://acme.workspace.example", WorkspaceAddress.origin(" acme "))
        // A non-default port survives, while the host is lower-cased and /room/x is cut off.
        assertEquals("https://acme.example:8443", WorkspaceAddress.origin("ACME.example:8443/room/x"))
        assertEquals("https://acme.example", WorkspaceAddress.origin("https://acme.example:443/"))
        assertEquals("http://127.0.0.1:8080", WorkspaceAddress.origin("http://127.0.0.1:8080"))
    }

    @Test
    fun plainHttpOnlyForLoopbackOutsideDevelopment() {
        assertNull(WorkspaceAddress.origin("http://acme.example"))
        assertEquals("http://acme.example", WorkspaceAddress.origin("http://acme.example", development = true))
        assertNull(WorkspaceAddress.origin("ftp://acme.example"))
        // A custom-scheme callback link has no origin at all.
        assertNull(WorkspaceAddress.originOf("work.starlings.android:/auth/callback"))
    }
}
