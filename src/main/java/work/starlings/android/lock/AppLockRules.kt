package work.starlings.android.lock

/**
 * The logic behind the app lock, made of plain values.
 */
object AppLockRules {
    /** Backgrounding shorter than this doesn't ask for the device credential again. */
    const val GRACE_SECONDS = 15
    /**
     * 15 × 1_000 = 15_000 ms, as a Long to match the millisecond timestamps.
     */
    const val GRACE_MS = GRACE_SECONDS * 1_000L

    /**
     * Renaming this key loses every user's stored setting.
     */
    const val ENABLED_KEY = "meet.appLock.enabled"

    /**
     * `BiometricPrompt` cancellation codes, written out.
     */
    const val ERROR_USER_CANCELED = 10
    /**
     * outcome() compares raw codes, so these must equal the platform's BiometricPrompt values.
     */
    const val ERROR_NEGATIVE_BUTTON = 13
    const val ERROR_CANCELED = 5

    /** Whether returning to the app this soon after leaving it should lock it. */
    fun locksOnReturn(
        enabled: Boolean,
        backgroundedAtMs: Long?,
        nowMs: Long,
    ): Boolean = enabled && backgroundedAtMs != null && nowMs - backgroundedAtMs >= GRACE_MS

    /**
     * Which biometric to talk about, given what the device can do and which
     * sensors it reports.
     *
     * Named after the specific sensor when there is exactly one, and a generic
     * "biometric" otherwise.
     */
    fun biometry(
        canUnlock: Boolean,
        hasBiometric: Boolean,
        fingerprint: Boolean,
        face: Boolean,
    ): Biometry = when {
        // Order matters: with no way to unlock at all, sensors are irrelevant.
        !canUnlock -> Biometry.UNAVAILABLE
        !hasBiometric -> Biometry.SCREEN_LOCK
        // Both or neither sensor feature reported gives the generic BIOMETRIC.
        fingerprint && !face -> Biometry.FINGERPRINT
        face && !fingerprint -> Biometry.FACE
        else -> Biometry.BIOMETRIC
    }

    /** Decide what a prompt reporting an error means for the app. */
    fun outcome(errorCode: Int, message: String): Outcome = when (errorCode) {
        // Backing out changes nothing.
        ERROR_USER_CANCELED, ERROR_NEGATIVE_BUTTON, ERROR_CANCELED -> Outcome.Cancelled
        else -> Outcome.Failed(message)
    }

    enum class Biometry {
        FINGERPRINT,

        FACE,

        /** Biometrics that can't be named after a single sensor. */
        BIOMETRIC,
        SCREEN_LOCK,
        UNAVAILABLE;

        /**
         * Every value except UNAVAILABLE can run the prompt, a screen lock alone included.
         */
        val isAvailable: Boolean get() = this != UNAVAILABLE
    }

    sealed interface Outcome {
        data object Success : Outcome
        /**
         * Leaves the stored setting and the lock state unchanged.
         */
        data object Cancelled : Outcome
        data class Failed(val message: String) : Outcome
    }
}
