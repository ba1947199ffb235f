package work.starlings.android.ui

import android.content.Context
import android.provider.Settings

/**
 * Reduce-motion, resolved at the platform layer from the animator duration
 * scale: a scale of 0 means animations are off.
 */
object Motion {
    /**
     * Any failure reading the setting falls back to 1f, normal speed, so motion stays on.
     */
    fun animatorScale(context: Context): Float =
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)

    fun reduced(context: Context): Boolean = reduced(animatorScale(context))

    /**
     * Only exactly 0 counts as reduced; a slowed scale such as 0.5 still animates.
     */
    fun reduced(scale: Float): Boolean = scale == 0f
}
