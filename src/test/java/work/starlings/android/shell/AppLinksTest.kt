/*
 * Checks AppLinks.route case by case: each URI string must come back as the expected Path, Link or
 * Ignore.
 */
package work.starlings.android.shell

import org.junit.Assert.assertEquals
import org.junit.Test
import work.starlings.android.AppLinks
import work.starlings.android.workspace.home.HomeLinks

/** How a handed-in link is routed: the app's own schemes to shell paths, web links handed on. */
class AppLinksTest {
    @Test
    fun appSchemesResolveToShellPaths() {
        // The escaped space is decoded, so HomeLinks.task receives the id "T 1".
        assertEquals(AppLinks.Route.Path(HomeLinks.task("T 1")), AppLinks.route("starlings://work/task/T%201"))
        assertEquals(
            AppLinks.Route.Path(HomeLinks.subject("lead", "L1", listOf("pane" to "tasks"))),
            AppLinks.route("meet://work/subject/lead/L1"),
        )
        // Everything after event/ is taken as the id, slash included. With nothing after it, the
        // route is Ignore.
        assertEquals(AppLinks.Route.Path(HomeLinks.event("a/b")), AppLinks.route("starlings://event/a/b"))
        assertEquals(AppLinks.Route.Ignore, AppLinks.route("starlings://event"))
    }

    @Test
    fun webLinksAreHandedOnAndOtherSchemesIgnored() {
        assertEquals(AppLinks.Route.Link("https://acme.example/room/robin"), AppLinks.route("https://acme.example/room/robin"))
        // An unknown host under the app's own scheme is handed on as a Link, not ignored.
        assertEquals(AppLinks.Route.Link("starlings://elsewhere/x"), AppLinks.route("starlings://elsewhere/x"))
        assertEquals(AppLinks.Route.Ignore, AppLinks.route("mailto:robin@acme.example"))
    }
}
