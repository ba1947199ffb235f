package work.starlings.android.host

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import work.starlings.android.StarlingsApp
import work.starlings.contracts.MeetingCategoryUpdate

/**
 * Starts hosting the given room on this device, asking for the microphone
 * permission first when it has not been granted yet.
 */
@Composable
internal fun rememberHostStarter(): (room: String?) -> Unit {
    val host = rememberHostLauncher()
    return { room -> host(room, null) }
}

/**
 * Starts hosting on this device for a filed meeting category, asking for the
 * microphone permission first when it has not been granted yet.
 */
@Composable
internal fun rememberSubjectRoomStarter(): (MeetingCategoryUpdate) -> Unit {
    val host = rememberHostLauncher()
    return { filing -> host(null, filing) }
}

@Composable
private fun rememberHostLauncher(): (room: String?, update: MeetingCategoryUpdate?) -> Unit {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as StarlingsApp
    // Room and category waiting for the permission result.
    val pending = remember { arrayOfNulls<Any?>(2) }
    // When permission is denied, nothing starts, and the stashed values stay until the next
    // request.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) app.startHosting(pending[0] as String?, update = pending[1] as MeetingCategoryUpdate?)
    }
    return { room, update ->
        if (ContextCompat.checkSelfPermission(
                ctx, android.Manifest.permission.RECORD_AUDIO,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // If permission was already granted, hosting starts at once without a prompt.
            app.startHosting(room, update = update)
        } else {
            // The permission result carries only the granted flag, so the room and category are
            // stashed here for the callback. A second request before the result overwrites them.
            pending[0] = room
            pending[1] = update
            launcher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }
}
