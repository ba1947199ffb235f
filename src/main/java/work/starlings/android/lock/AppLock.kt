/*
 * Keeps an app-wide lock state in Compose snapshot state, re-locks the app when the process
 * returns to the foreground after the grace period, and keeps LockActivity on top of the front
 * activity while locked. install must run first, since it sets the application that prefs and
 * current() read and registers both lifecycle observers. unlock and setEnabled both go through
 * evaluate, which suspends on a system prompt allowing weak biometrics or the device credential
 * and turns its callback into an AppLockRules.Outcome.
 */
package work.starlings.android.lock

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import work.starlings.android.R
import work.starlings.android.lock.AppLockRules.Biometry

object AppLock {
    private const val APP_NAME = "Starlings"

    /** Any biometric, or the device's screen lock. */
    private const val BIOMETRIC_OR_DEVICE =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Reading prefs, isEnabled or current() before install throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: Application
    /**
     * Set when the process stops and cleared by cameBack; null means no trip to the background is
     * pending, so the first start after install only refreshes biometry.
     */
    private var backgroundedAt: Long? = null
    /**
     * The live LockActivity, set when it is created and cleared when it is destroyed; while
     * non-null, no second lock screen is launched.
     */
    private var cover: Activity? = null

    /**
     * Cleared only by a successful unlock or by disabling the lock; Covers reads it to decide
     * whether to launch the lock screen.
     */
    var isLocked by mutableStateOf(false)
        private set
    var isAuthenticating by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    var biometry by mutableStateOf(Biometry.UNAVAILABLE)
        private set

    private val prefs get() = app.getSharedPreferences("app_lock", Context.MODE_PRIVATE)
    val isEnabled get() = prefs.getBoolean(AppLockRules.ENABLED_KEY, false)

    fun install(application: Application) {
        app = application
        // A cold start locks at once when the lock is enabled, with no grace period.
        isLocked = isEnabled
        biometry = current()

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                backgroundedAt = System.currentTimeMillis()
            }

            override fun onStart(owner: LifecycleOwner) = cameBack()
        })
        application.registerActivityLifecycleCallbacks(Covers)
    }

    /**
     * Puts the lock screen over whichever activity comes to the front while
     * the app is locked. Only once, and never over the lock screen itself.
     */
    private object Covers : Application.ActivityLifecycleCallbacks {
        private var front: Activity? = null
        /**
         * Covers the gap between startActivity and LockActivity's onActivityCreated, while cover
         * is still null; without it, another resume in that gap would launch a second lock screen.
         */
        private var launching = false

        private fun present(activity: Activity) {
            if (!isLocked || activity is LockActivity || cover != null || launching) return
            launching = true
            activity.startActivity(Intent(activity, LockActivity::class.java))
            // The lock screen appears without a transition animation.
            activity.overridePendingTransition(0, 0)
        }

        override fun onActivityResumed(activity: Activity) {
            front = activity
            present(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // The identity check keeps a late pause of an older activity from clearing a newer
            // front.
            if (activity === front) front = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is LockActivity) {
                cover = activity
                launching = false
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity !== cover) return
            cover = null
            // If the cover went away for good while still locked, put it back
            // over the activity in front.
            if (!activity.isChangingConfigurations) {
                // A rotation recreates the lock screen itself, so only a real finish re-presents;
                // present returns at once if the app is already unlocked.
                front?.let(::present)
            }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    private fun cameBack() {
        biometry = current()
        if (!isEnabled) {
            isLocked = false
            return
        }

        // Nothing to decide without a recorded stop, for example on the first start after install.
        val between = backgroundedAt ?: return
        backgroundedAt = null
        // Enabled is passed as true because it was checked above. Leaving at 0 ms and returning at
        // 14,999 ms stays unlocked; returning at 15,000 ms locks, and Covers shows the lock screen
        // on the next activity resume.
        if (AppLockRules.locksOnReturn(true, between, System.currentTimeMillis())) {
            isLocked = true
            failure = null
        }
    }

    /**
     * Example: an enrolled fingerprint with no face feature gives FINGERPRINT; a screen lock with
     * no enrolled biometric gives SCREEN_LOCK.
     */
    private fun current(): Biometry {
        val manager = app.getSystemService(BiometricManager::class.java) ?: return Biometry.UNAVAILABLE
        val biometric =
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

        val packages = app.packageManager
        return AppLockRules.biometry(
            canUnlock = manager.canAuthenticate(BIOMETRIC_OR_DEVICE) == BiometricManager.BIOMETRIC_SUCCESS,
            hasBiometric = biometric,
            fingerprint = packages.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT),
            face = packages.hasSystemFeature(PackageManager.FEATURE_FACE),
        )
    }

    fun title(context: Context, biometry: Biometry): String = context.getString(
        when (biometry) {
            Biometry.FINGERPRINT -> R.string.lock_fingerprint
            Biometry.FACE -> R.string.lock_face
            Biometry.BIOMETRIC -> R.string.lock_biometric
            Biometry.SCREEN_LOCK -> R.string.lock_screen_lock
            Biometry.UNAVAILABLE -> R.string.lock_device_unlock
        },
    )

    suspend fun unlock(activity: Activity) {
        // A second call while a prompt is showing returns at once.
        if (!isLocked || isAuthenticating) return

        isAuthenticating = true
        failure = null
        val outcome = try {
            evaluate(activity, activity.getString(R.string.lock_unlock_reason, APP_NAME))
        } finally {
            // Runs even when the coroutine is cancelled, so the flag cannot stay stuck on.
            isAuthenticating = false
        }

        when (outcome) {
            AppLockRules.Outcome.Success -> isLocked = false
            // Backing out leaves the app locked with no error message.
            AppLockRules.Outcome.Cancelled -> Unit
            is AppLockRules.Outcome.Failed -> failure = outcome.message
        }
    }

    /** Require (or stop requiring) the lock, proving it actually works first. */
    suspend fun setEnabled(activity: Activity, enabled: Boolean): Boolean {
        biometry = current()
        if (!biometry.isAvailable) {
            failure = activity.getString(R.string.lock_unavailable)
            // Returns the stored setting unchanged, so the caller's toggle can snap back.
            return isEnabled
        }

        val reason = activity.getString(
            if (enabled) R.string.lock_turn_on_reason else R.string.lock_turn_off_reason,
            APP_NAME,
        )

        // Authentication is required both to turn the lock on and to turn it off; the return value
        // is the setting now in effect.
        return when (val outcome = evaluate(activity, reason)) {
            AppLockRules.Outcome.Success -> {
                prefs.edit().putBoolean(AppLockRules.ENABLED_KEY, enabled).apply()
                failure = null
                // Turning the lock on does not lock the app now; it takes effect on the next
                // return from the background.
                if (!enabled) isLocked = false
                enabled
            }
            AppLockRules.Outcome.Cancelled -> isEnabled
            is AppLockRules.Outcome.Failed -> {
                failure = outcome.message
                isEnabled
            }
        }
    }

    private suspend fun evaluate(activity: Activity, title: String): AppLockRules.Outcome =
        suspendCancellableCoroutine { continuation ->
            val manager = activity.getSystemService(BiometricManager::class.java)
            // Capability is checked again here because enrolment may have changed since biometry
            // was computed; the coroutine then resumes at once with Failed.
            if (manager == null || manager.canAuthenticate(BIOMETRIC_OR_DEVICE) !=
                BiometricManager.BIOMETRIC_SUCCESS
            ) {
                continuation.resume(
                    AppLockRules.Outcome.Failed(activity.getString(R.string.lock_cannot_ask)),
                )
                return@suspendCancellableCoroutine
            }

            val signal = CancellationSignal()
            // Cancelling the caller's coroutine dismisses the system prompt.
            continuation.invokeOnCancellation { signal.cancel() }

            BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setAllowedAuthenticators(BIOMETRIC_OR_DEVICE)
                .build()
                .authenticate(
                    signal,
                    activity.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // onAuthenticationFailed is not overridden, so a rejected attempt keeps
                        // the prompt open and the coroutine waiting.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // The isActive check keeps a callback that arrives after cancellation
                            // from resuming the continuation again.
                            if (continuation.isActive) continuation.resume(AppLockRules.Outcome.Success)
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            if (continuation.isActive) {
                                // User cancel, negative button and system cancel become Cancelled;
                                // any other code becomes Failed with the system's message.
                                continuation.resume(AppLockRules.outcome(errorCode, errString.toString()))
                            }
                        }
                    },
                )
        }
}
