/*
 * Tests the star button against the signed-in app: a tap writes the favorite through the store,
 * and the store's starred rows and the service's favorites follow. starButton creates a real
 * document, composes the button under a remembered FavoritesStore and waits until the store is
 * ready; both tests start from it. Waits pump Compose idleness inside until, since the store's
 * coroutines run on the screen.
 */
package work.starlings.android.home

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.call.until
import work.starlings.android.testing.SignedInApp
import kotlinx.coroutines.runBlocking
import work.starlings.android.workspace.FavoriteButton
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.FavoritesStore
import work.starlings.android.workspace.LocalFavorites
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.rememberFavorites
import work.starlings.contracts.FavoriteTarget
import work.starlings.stubs.control.home

/** Starring: the star button writes the favorite, the starred rows follow; a refused write is said. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * A fresh signed-in app per test, closed after it.
     */
    private val signedIn = SignedInApp()
    @After fun stop() = signedIn.close()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set by starButton, which must run first in each test.
     */
    private lateinit var roadmap: FavoriteTarget

    private fun starButton(): FavoritesStore {
        val account = signedIn.app.account
        // The document is created through the app's own data layer and turned into a favorite
        // target by its id.
        roadmap = FavoriteTargets.document(runBlocking { DocsData(account.client).create(DocsCreateDocument("Roadmap")) }.id)
        // The store is captured from inside composition, so it is only usable after setContent has
        // composed once.
        lateinit var store: FavoritesStore
        compose.setContent {
            store = rememberFavorites(account)
            CompositionLocalProvider(LocalFavorites provides store) { FavoriteButton(roadmap) }
        }
        // Tapping before the store is ready could act on favorites not yet loaded, so the helper
        // waits for it.
        settle { store.ready }
        return store
    }

    /** Waits for [done], letting the screen's coroutines and the main looper run meanwhile. */
    private fun settle(done: () -> Boolean) = until { compose.waitForIdle(); done() }

    /**
     * Reads the label from the rule's activity, matching the strings the button uses.
     */
    private fun label(id: Int) = compose.activity.getString(id)

    @Test
    fun starsAndUnstarsADocument() {
        val store = starButton()
        compose.onNodeWithContentDescription(label(R.string.favorites_star)).performClick()
        // Both the favorite flag and the starred rows must update, the rows carrying the
        // document's title.
        settle { store.isFavorite(roadmap) && store.starredRows.isNotEmpty() }
        assertEquals("Roadmap", store.starredRows.single().title)

        compose.onNodeWithContentDescription(label(R.string.favorites_unstar)).performClick()
        settle { !store.isFavorite(roadmap) }
        assertEquals(emptyList<Any>(), store.starredRows)
        // Unstarring must also leave the service with no favorites stored for the signed-in
        // member.
        assertEquals(emptyMap<String, Any>(), signedIn.control.home.favorites["robin@org.example"].orEmpty())
    }

    @Test
    fun aLostWriteLeavesTheStarAsTheServerHasIt() {
        val store = starButton()
        // The next request to the service is dropped, so the star write fails.
        signedIn.control.dropNext = 1
        compose.onNodeWithContentDescription(label(R.string.favorites_star)).performClick()
        // dropNext reaching 0 shows the write was attempted and dropped.
        settle { signedIn.control.dropNext == 0 }
        // The button still offers to star, so the failed write left the star as the server has it.
        compose.onNodeWithContentDescription(label(R.string.favorites_star)).assertExists()
        assertEquals(false, store.isFavorite(roadmap))
    }
}
