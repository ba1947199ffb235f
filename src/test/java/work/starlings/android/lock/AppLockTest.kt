package work.starlings.android.lock

import android.app.Application
import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.activity.ComponentActivity
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.StarlingsTheme
import work.starlings.android.workspace.settings.SettingsSheet
import work.starlings.stubs.DeviceStart

/**
 * The app lock on Robolectric's biometric shadows: turning it on asks the prompt first, a locked
 * app gets the lock screen over it, and unlocking lets it go; returning locks only after 15 s away.
 */
@RunWith(DeviceStart::class)
class AppLockTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun anEnabledLockCoversTheAppAndTheLockScreenUnlocksIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        AppLock.install(app)
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()

        // Turning the lock on from the Settings sheet's App Lock page proves the prompt works first.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        compose.setContent { StarlingsTheme { SettingsSheet((app as StarlingsApp).account, {}, {}) } }
        compose.onAllNodesWithText(app.getString(R.string.lock_title), useUnmergedTree = true).onLast().performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.lock_require, AppLock.title(app, AppLock.biometry)), useUnmergedTree = true).performClick()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertTrue(AppLock.isEnabled)
        assertFalse(AppLock.isLocked)

        // The next start of the app (a cold start counts as a return) comes up locked, under the lock screen.
        AppLock.install(app)
        assertTrue(AppLock.isLocked)
        screen.pause().resume()
        val cover = shadowOf(screen.get()).nextStartedActivity
        assertEquals(LockActivity::class.java.name, cover.component?.className)

        // The lock screen asks at once; a cancelled prompt keeps it locked, a good one unlocks.
        val lock = Robolectric.buildActivity(LockActivity::class.java, cover).setup()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(AppLockRules.ERROR_USER_CANCELED, "Cancelled")
        compose.waitForIdle()
        assertTrue(AppLock.isLocked)
        assertEquals(null, AppLock.failure)
        CoroutineScope(Dispatchers.Main.immediate).launch { AppLock.unlock(lock.get()) }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertFalse(AppLock.isLocked)
        assertTrue(lock.get().isFinishing)
        lock.pause().stop().destroy()
        screen.pause().stop().destroy()
    }

    @Test
    fun aLockScreenClosedWhileAskingLetsTheNextOneAsk() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        app.getSharedPreferences("app_lock", Context.MODE_PRIVATE).edit().putBoolean(AppLockRules.ENABLED_KEY, true).commit()
        AppLock.install(app)
        assertTrue(AppLock.isLocked)

        // The first lock screen asks, then goes away before the prompt is answered.
        val first = Robolectric.buildActivity(LockActivity::class.java).setup()
        compose.waitForIdle()
        assertTrue(AppLock.isAuthenticating)
        first.pause().stop().destroy()
        compose.waitForIdle()

        // The next one asks again, and a good answer unlocks.
        val next = Robolectric.buildActivity(LockActivity::class.java).setup()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertFalse(AppLock.isLocked)
        next.pause().stop().destroy()
    }

    @Test
    fun onlyFifteenSecondsAwayLocksAgain() {
        assertFalse(AppLockRules.locksOnReturn(true, 1_000, 15_999))
        assertTrue(AppLockRules.locksOnReturn(true, 1_000, 16_000))
        assertFalse(AppLockRules.locksOnReturn(false, 1_000, 60_000))
        assertFalse(AppLockRules.locksOnReturn(true, null, 60_000))
    }
}
