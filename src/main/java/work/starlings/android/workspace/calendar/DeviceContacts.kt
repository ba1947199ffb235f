package work.starlings.android.workspace.calendar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device address book as a suggestion source for the guest field. An
 * attendee is an email, but people are identified by name.
 */
object DeviceContacts {
    /**
     * Pure rule for turning raw rows into suggestions, so it runs off-device:
     * an invitation needs an address, the address is the key (an address
     * listed twice does not become two suggestions), and the list is sorted
     * by name.
     */
    fun suggestions(
        rows: List<Pair<String?, String?>>,
        locale: Locale = Locale.getDefault(),
    ): List<ContactSuggestion> {
        val unique = mutableMapOf<String, ContactSuggestion>()
        for ((name, raw) in rows) {
            // Addresses are trimmed and lowercased, so case variants share one key. A null address
            // becomes empty and fails the "@" check.
            val email = raw?.trim()?.lowercase().orEmpty()
            if (!email.contains("@")) continue
            // A name that only repeats the address is left empty.
            val trimmed = name?.trim().orEmpty()
            // When an address repeats, the first row's name is kept.
            unique.putIfAbsent(email, ContactSuggestion(if (trimmed.equals(email, ignoreCase = true)) "" else trimmed, email))
        }
        // PRIMARY strength compares names without regard to case or accents.
        return unique.values.sortedWith(
            compareBy(Collator.getInstance(locale).apply { strength = Collator.PRIMARY }) { it.name },
        )
    }

    /**
     * Contacts whose name or address contains the typed text, leaving out
     * those already invited, at most five.
     */
    fun matching(
        contacts: List<ContactSuggestion>,
        typed: String,
        guests: Collection<String>,
    ): List<ContactSuggestion> {
        // Stored addresses are already lowercase, so only the typed text needs lowering.
        val needle = typed.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        return contacts
            .filter { it.name.lowercase().contains(needle) || it.email.contains(needle) }
            .filterNot { it.email in guests }
            .take(5)
    }

    /**
     * For each name, adds the address of the first contact whose name is,
     * or begins with, that word to the attendees, unless already present.
     */
    fun matchNames(
        contacts: List<ContactSuggestion>,
        names: List<String>,
        attendees: List<String>,
    ): List<String> {
        // Adding to a read-only List builds a new list, so the caller's attendees are not changed.
        var guests = attendees
        for (name in names) {
            val word = name.trim().lowercase()
            if (word.isEmpty()) continue
            // The first match in list order wins, which is name order when the list comes from
            // suggestions.
            val match = contacts.firstOrNull {
                val full = it.name.lowercase()
                // Exact, or leading with this word — not containment.
                full == word || full.startsWith("$word ")
            } ?: continue
            if (match.email !in guests) guests += match.email
        }
        return guests
    }

    fun granted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether the OS has been asked for contacts access. */
    const val ASKED_KEY = "meet.contacts.asked"

    suspend fun load(context: Context): List<ContactSuggestion> = withContext(Dispatchers.IO) {
        // Without READ_CONTACTS the result is empty and no query is made.
        if (!granted(context)) return@withContext emptyList()
        // A failing query or a null cursor gives an empty list rather than an exception.
        runCatching {
            val rows = mutableListOf<Pair<String?, String?>>()
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS),
                null,
                null,
                null,
            )?.use { cursor ->
                // The column indices are taken from the projection order of the query above.
                while (cursor.moveToNext()) rows += cursor.getString(0) to cursor.getString(1)
            }
            suggestions(rows)
        }.getOrDefault(emptyList())
    }
}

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
