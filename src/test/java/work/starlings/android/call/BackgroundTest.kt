/*
 * Drives BackgroundMenu, composed over a live CallSession camera preview, and checks that each
 * effect picked there reaches the preview's VirtualBackgroundVideoProcessor. previewWithMenu
 * builds the session, points it at a workspace, starts the preview and sets the menu as the
 * compose content. Each test then clicks an entry and polls with until, because the effect is
 * applied off the main thread. The image test writes a real PNG for the picker to return. The
 * workspace test serves a picture from ControlService and names it in the brand descriptor.
 */
package work.starlings.android.call

import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.track.processing.video.VirtualBackgroundVideoProcessor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.starlings.android.CallSession
import work.starlings.android.LobbyApi
import work.starlings.android.R
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.background.BackgroundEffect
import work.starlings.android.background.BackgroundMenu
import work.starlings.android.background.CustomBackgroundStore
import work.starlings.android.testing.Picker
import work.starlings.contracts.WorkspaceBackgroundProfile
import work.starlings.contracts.WorkspaceBackgroundProfileTones
import work.starlings.contracts.WorkspaceBackgroundProfileTonesAccent
import work.starlings.contracts.WorkspaceBackgroundProfileTonesBright
import work.starlings.contracts.WorkspaceBackgroundProfileTonesDark
import work.starlings.contracts.WorkspaceDescriptorBrand
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.device.FileImageDecoder

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val compose = createComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** A camera preview with the background menu open over it, where the photo picker answers [picked]; the workspace has no pictures to offer. */
    private fun previewWithMenu(origin: String = "http://127.0.0.1:9", picked: Uri? = null): CallSession {
        // Reports a camera on the device before the session starts its preview.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // The lobby and the workspace share one origin, so the default origin or the one passed in
        // serves both.
        val session = CallSession(context, LobbyApi(origin))
        session.retarget(StarlingsWorkspace(origin, origin, "Test"))
        session.startPreview()
        // expanded = true shows the menu's entries without a tap; the trailing lambda does
        // nothing.
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(picked)) { BackgroundMenu(session, expanded = true) {} }
        }
        return session
    }

    /**
     * Casts the processor of the current preview; the !! and the cast fail the test if there is no
     * preview or its processor has another type.
     */
    private val CallSession.processor get() = preview.value!!.videoProcessor as VirtualBackgroundVideoProcessor

    @Test fun blurFromTheMenuReachesThePreview() {
        val session = previewWithMenu()
        compose.onNodeWithText(context.getString(R.string.background_blur)).performClick()
        // The effect reaches the processor once its (empty) plate is built off the main thread.
        until { session.processor.enabled }
        assertEquals(BackgroundEffect.Blur, session.backgroundEffect.value)
        // Blur sets no background image on the processor.
        assertNull(session.processor.backgroundImage)
    }

    @Test fun aGeneratedBackgroundIsDrawnForThePreview() {
        val session = previewWithMenu()
        // Takes the first node whose text contains the pixels label followed by a comma, scrolling
        // to it because it may sit below the fold of the menu.
        compose.onAllNodes(hasText(context.getString(R.string.background_pixels) + ",", substring = true)).onFirst().performScrollTo().performClick()
        // The generated picture is drawn off the main thread, so the test waits for it to reach
        // the processor.
        until { session.processor.backgroundImage != null }
        assertTrue(session.backgroundEffect.value is BackgroundEffect.Generated)
        assertTrue(session.processor.enabled)
    }

    /**
     * Registers FileImageDecoder for this test only, so the picked PNG file can be decoded.
     */
    @Test @Config(shadows = [FileImageDecoder::class])
    fun aChosenImageIsStoredOfferedAndDrawnForThePreview() {
        // A 64 by 36 RGB PNG in the cache directory, given to the picker as a file Uri.
        val file = File(context.cacheDir, "beach.png").also { ImageIO.write(BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", it) }
        val session = previewWithMenu(picked = Uri.fromFile(file))
        compose.onNodeWithText(context.getString(R.string.background_choose_image)).performScrollTo().performClick()
        // Moves the compose clock one frame on each poll as well as idling the looper, until the
        // effect and the image are both set.
        until { compose.mainClock.advanceTimeByFrame(); session.backgroundEffect.value == BackgroundEffect.CustomImage && session.processor.backgroundImage != null }
        // The stored image keeps the picked width of 64.
        assertEquals(64, CustomBackgroundStore(context).load()!!.width)
        // After storing, the menu also offers the saved image as its own entry.
        until { compose.onAllNodes(hasText(context.getString(R.string.background_my_image))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun theWorkspacePictureItsDescriptorNamesBecomesTheBackground() {
        val control = ControlService()
        // Serves the workspace on a free local origin, which the preview below uses instead of the
        // default.
        val origin = control.start()
        try {
            // The bytes the service returns for the background picture: a 64 by 36 PNG.
            control.backgroundPicture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
            // Dark, accent and bright pairs of hex colours, needed to build the background
            // profile.
            val tones = WorkspaceBackgroundProfileTones(
                WorkspaceBackgroundProfileTonesDark("#101820", "#1c2833"),
                WorkspaceBackgroundProfileTonesAccent("#2e86c1", "#5dade2"),
                WorkspaceBackgroundProfileTonesBright("#f4f6f7", "#d5dbdb"),
            )
            // The descriptor names the picture on the same origin, so the session fetches it from
            // this service.
            control.brand = WorkspaceDescriptorBrand(backgrounds = WorkspaceBackgroundProfile(tones, imageUrl = "$origin/brand/background.png"))
            val session = previewWithMenu(origin)
            val picture = context.getString(R.string.background_workspace_picture)
            // The workspace picture entry only appears once the descriptor has been read, so the
            // test waits for it.
            until { compose.onAllNodes(hasText(picture)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(picture).performScrollTo().performClick()
            until { session.backgroundEffect.value == BackgroundEffect.WorkspaceImage && session.processor.backgroundImage != null }
        } finally {
            // In finally, so the service stops even when a wait times out.
            control.stop()
        }
    }
}
