package work.starlings.android.keep

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.R
import work.starlings.android.keep.ui.KeepItemEditor

/** Job 6: a new item from the editor, with a generated password and a one-time code, the scanner opened on the way. */
@RunWith(RobolectricTestRunner::class)
class KeepEditorTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val stand = KeepStandIn().unlocked()
    private val session = stand.session

    @After fun stop() = stand.close()

    private fun text(id: Int, vararg args: Any) = stand.app.getString(id, *args)

    @Test fun savesAnItemWithAGeneratedPasswordAndAOneTimeCode() {
        val vault = runBlocking { session.createVault("Ops", projectId = null, members = emptyList()) }
        var saved = false
        shadowOf(stand.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(stand.app).grantPermissions(Manifest.permission.CAMERA)
        compose.setContent { KeepItemEditor(session, vault, null, KeepItemBody(), {}, { saved = true }) }

        compose.onNodeWithText(text(R.string.keep_generate)).performScrollTo().performClick()
        compose.onNodeWithText(KeepPasswordPreset.all.first().title).performClick()
        compose.onNodeWithText(text(R.string.keep_scan_qr)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.keep_scan_title)).assertExists()
        compose.onNodeWithText(text(R.string.close)).performClick()
        compose.onNodeWithContentDescription(text(R.string.keep_totp_field)).performTextInput("otpauth://totp/Ops:robin?secret=JBSWY3DPEHPK3PXP&issuer=Ops")
        compose.onNodeWithContentDescription(text(R.string.keep_name)).performTextInput("Router")
        compose.onNodeWithText(text(R.string.keep_save)).performClick()
        compose.waitUntil(10_000) { saved }

        val detail = runBlocking { session.client.vault(vault.id) }
        assertEquals("Router", detail.items.single().name)
        val body = runBlocking { session.open(detail.items.single(), detail) }
        assertEquals(20, body.password.length)
        assertEquals(KeepTOTP.parse("JBSWY3DPEHPK3PXP")!!.code(59), KeepTOTP.parse(body.totp)!!.code(59))
    }
}
