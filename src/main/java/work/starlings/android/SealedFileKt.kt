@file:JvmName("SealedFileKt")

package work.starlings.android

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * The device's name, with the manufacturer and model as fallback.
 */
internal fun deviceName(context: Context): String {
    val nickname = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        ?.takeIf { it.isNotBlank() }
    return nickname ?: "${Build.MANUFACTURER} ${Build.MODEL}"
}
