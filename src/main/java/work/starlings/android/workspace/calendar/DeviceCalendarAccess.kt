package work.starlings.android.workspace.calendar

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Phone-calendar access for the store.
 *
 * Asks for the calendar permissions whenever the store needs a prompt,
 * reloads on resume while local calendars are included but access is not
 * granted, and watches the calendar provider for changes once access is
 * granted.
 */
@Composable
fun rememberDeviceCalendarAccess(store: CalendarStore) {
    val context = LocalContext.current

    // The per-permission result map is ignored, and the store is told an answer arrived whether
    // access was granted or denied.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { store.noteDeviceAccessAnswered() }

    val needsPrompt = store.needsDeviceAccessPrompt
    // Keyed on needsPrompt, so the dialog launches once each time it turns true, not on every
    // recomposition.
    LaunchedEffect(needsPrompt) {
        if (needsPrompt) {
            permissionLauncher.launch(
                arrayOf(
                    android.Manifest.permission.READ_CALENDAR,
                    android.Manifest.permission.WRITE_CALENDAR,
                ),
            )
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, store) {
        val observer = LifecycleEventObserver { _, event ->
            // Re-check access on return while it is still not granted.
            if (
                event == Lifecycle.Event.ON_RESUME &&
                store.includesLocalCalendars &&
                store.deviceAccess != DeviceCalendars.Access.GRANTED
            ) {
                store.reload(true)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Reload whenever the calendar provider changes, but only while local
    // calendars are included and access is granted.
    val observing = store.includesLocalCalendars &&
        store.deviceAccess == DeviceCalendars.Access.GRANTED
    // Keyed on observing, so granting or revoking access re-runs this effect and adds or removes
    // the observer.
    DisposableEffect(observing, store) {
        val resolver = context.contentResolver
        // Changes are delivered on the main thread, so store.reload runs there too.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                store.reload()
            }
        }
        if (observing) {
            resolver.registerContentObserver(
                CalendarContract.CONTENT_URI,
                // Also notify for descendant URIs.
                true,
                observer,
            )
        }
        // Unregister only when this run registered. Because observing is a key, a flip disposes
        // the old run and starts a new one, so the flag here matches this observer.
        onDispose { if (observing) resolver.unregisterContentObserver(observer) }
    }
}

/** Opens the system settings page for this app. */
fun openAppSettings(context: Context) {
    // NEW_TASK lets this start from a context that is not an Activity.
    val intent = Intent(
        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
