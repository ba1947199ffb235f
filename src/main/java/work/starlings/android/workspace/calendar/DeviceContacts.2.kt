package work.starlings.android.workspace.calendar

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Device contacts for the people sheet. The permission is asked for only once; every answer
 * bumps [answers] so the effect runs again and loads whatever is now readable.
 */
@Composable
fun rememberDeviceContacts(): State<List<ContactSuggestion>> {
    val context = LocalContext.current
    val contacts = remember { mutableStateOf(emptyList<ContactSuggestion>()) }
    val prefs = remember { context.getSharedPreferences("calendar", Context.MODE_PRIVATE) }
    val answers = remember { mutableStateOf(0) }
    val ask =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                // Only the change matters: a new key restarts the effect below after each answer.
                answers.value = answers.value + 1
            }
    LaunchedEffect(answers.value) {
        if (!DeviceContacts.granted(context) && !prefs.getBoolean("meet.contacts.asked", false)) {
            // Marked before launching, so a denied or dismissed request is never shown again. The
            // answer's rerun skips this branch and goes to load.
            prefs.edit().putBoolean("meet.contacts.asked", true).apply()
            ask.launch(Manifest.permission.READ_CONTACTS)
            return@LaunchedEffect
        }
        contacts.value = DeviceContacts.load(context)
    }
    return contacts
}
