package work.starlings.android.call

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.StarlingsApp

/** Job 1: a guest opens a room link in MainActivity, fills the entry, asks to join from the preview, waits and is let in. */
@RunWith(RobolectricTestRunner::class)
class JoinScreenTest {
    private val stand = CallStandIn().also {
        // The Welcome screen's endless animations would keep the test clock from ever idling.
        Settings.Global.putFloat(it.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
    private val app = stand.app as StarlingsApp
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() = stand.close()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun aGuestOpensTheLinkAsksFromThePreviewWaitsAndIsLetIn() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(app.enter(runBlocking { app.directory.lookUp(stand.origin) }))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${stand.origin}/room/${stand.slug}")).setClass(app, MainActivity::class.java)
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link) }
        until { compose.onAllNodes(hasContentDescription(text(R.string.join_name_field))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.join_name_field)).performTextInput("Bea Guest")
        compose.onNodeWithContentDescription(text(R.string.join_email_field)).performTextInput("bea@example.org")
        until { compose.onAllNodes(hasText(text(R.string.join_continue)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.join_continue)).performClick()
        until { shows(text(R.string.entry_ask)) }
        compose.onNodeWithText(text(R.string.entry_ask)).performClick()
        until { stand.calls.waiting(stand.slug).isNotEmpty() }
        stand.answerNext()
        until { shows(text(R.string.in_meeting)) }
        assertEquals(1, stand.inRoom().count { it.startsWith("guest:") })
    }
}
