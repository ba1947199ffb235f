package work.starlings.android.lock

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/**
 * The app lock end to end on Robolectric's biometric shadows: turning it on asks the prompt first,
 * 15 s in the background locks the app, the lock screen covers it, and unlocking lets it go.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @Test
    fun afterFifteenSecondsAwayTheLockScreenAsksAndUnlocks() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "work.starlings.android.androidx-startup")
        AppLock.install(app)
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()

        // Turning the lock on proves the prompt works first.
        val turnedOn = CoroutineScope(Dispatchers.Main.immediate).async { AppLock.setEnabled(screen.get(), true) }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(turnedOn.getCompleted())
        assertTrue(AppLock.isEnabled)
        assertFalse(AppLock.isLocked)

        // A short trip away doesn't lock; a longer one does, and the lock screen comes up.
        screen.pause().stop()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        screen.start().resume()
        assertFalse(AppLock.isLocked)
        screen.pause().stop()
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        screen.start().resume()
        assertTrue(AppLock.isLocked)
        val cover = shadowOf(screen.get()).nextStartedActivity
        assertEquals(LockActivity::class.java.name, cover.component?.className)

        // The lock screen asks at once; a cancelled prompt keeps it locked, a good one unlocks.
        val lock = Robolectric.buildActivity(LockActivity::class.java, cover).setup()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(AppLockRules.ERROR_USER_CANCELED, "Cancelled")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppLock.isLocked)
        assertEquals(null, AppLock.failure)
        CoroutineScope(Dispatchers.Main.immediate).async { AppLock.unlock(lock.get()) }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AppLock.isLocked)
        assertTrue(lock.get().isFinishing)
    }
}
