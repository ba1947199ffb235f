package work.starlings.android.home

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.call.until
import work.starlings.android.testing.SignedInApp
import work.starlings.android.widgets.LaunchAction
import work.starlings.android.workspace.HomeScreen
import work.starlings.stubs.control.home

/** The Home tab as the shell opens it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val signedIn = SignedInApp()
    @After fun stop() = signedIn.close()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private var started = 0

    @Before fun still() {
        Settings.Global.putFloat(signedIn.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    private fun home() {
        val account = signedIn.app.account
        compose.mainClock.autoAdvance = false
        compose.setContent {
            HomeScreen(account, onJoinRoom = {}, onStartRoom = { started++ })
        }
    }

    private fun text(id: Int, vararg args: Any) = signedIn.app.getString(id, *args)
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    // Home's minute clock ticks without end: the test clock only moves in settle, and a tap needs no scrolling.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    private fun settle(done: () -> Boolean) = until { compose.mainClock.advanceTimeBy(100); done() }

    @Test fun homeOpensWithItsSectionsAndTheChecklistSkipsAndTurnsOff() {
        home()
        settle { shows(text(R.string.setup_get_started)) && shows(text(R.string.home_quick_notes)) }
        compose.onNodeWithContentDescription(text(R.string.setup_skip_step, text(R.string.setup_step_profile))).tap()
        settle { "profile" in signedIn.control.home.skipped["robin@starlings.test"].orEmpty() }
        compose.onNodeWithContentDescription(text(R.string.setup_turn_off)).tap()
        settle { !signedIn.control.home.checklistOn && !shows(text(R.string.setup_get_started)) }
    }

    @Test fun theLauncherShortcutOpensTheNoteEditor() {
        LaunchAction.pendingQuickNote.value = true
        home()
        settle { shows(text(R.string.host_start_room)) && compose.onAllNodes(hasContentDescription(text(R.string.home_note))).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(LaunchAction.pendingQuickNote.value)
    }

    @Test fun theRoomCardStartsTheRoom() {
        home()
        settle { shows(text(R.string.host_start_room)) }
        compose.onNodeWithText(text(R.string.host_start_room)).tap()
        assertEquals(1, started)
    }
}
