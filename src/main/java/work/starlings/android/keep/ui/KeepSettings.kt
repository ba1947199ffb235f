/*
 * Builds the settings UI for a Keep vault session. The screen and the unlinked-aware section entry
 * point both hand a KeepSession to KeepUnlockMethods, and add KeepRecoverySections while that
 * session is unlocked. KeepUnlockMethods reads the session's enrolment state and keeps the
 * passphrase form's text in local remembered state. It checks the form (at least twelve
 * characters, a matching confirmation) before calling session.addPassphrase. Passkey enrolment is
 * handed to a separate action. Results from either path land in one shared note or error line
 * under the sections.
 */
package work.starlings.android.keep.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.keep.KeepAccess
import work.starlings.android.keep.KeepPasskey
import work.starlings.android.keep.KeepPassphrase
import work.starlings.android.keep.KeepSession
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkTopBar

/**
 * The Keep settings screen: a top bar, the unlock methods and, while the
 * session is unlocked, the recovery sections.
 */
@Composable
fun KeepSettingsScreen(session: KeepSession, onBack: () -> Unit) {
    // Keyed on Unit, so session.touch() runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { session.touch() }
    Column(Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
        WorkTopBar(stringResource(R.string.keep_settings_title), stringResource(R.string.back), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Shown whether locked or not; while locked KeepUnlockMethods reduces itself to a
            // hint.
            KeepUnlockMethods(session)
            // Recovery sections only while the session is unlocked.
            if (session.isUnlocked) KeepRecoverySections(session)
        }
    }
}


/**
 * The vault's settings sections: the methods that unlock it, then the
 * recovery sections while unlocked. Shows nothing unless the vault is linked.
 */
@Composable
fun KeepSettingsSections() {
    val context = LocalContext.current
    // With no key, KeepAccess.of runs once while this composable stays in composition; a later
    // change of context does not rebuild it.
    val access = remember { KeepAccess.of(context) }
    if (!access.isLinked) return
    KeepUnlockMethods(access.session)
    if (access.session.isUnlocked) KeepRecoverySections(access.session)
}

// ------------------------------------------------------------- unlock methods

/**
 * The unlock methods: which methods open the vault (passkey, passphrase),
 * then adding or changing the passphrase and, where this device supports
 * passkeys, adding or replacing the passkey. While locked only a hint shows.
 */
@Composable
fun KeepUnlockMethods(session: KeepSession) {
    val c = Starlings.colors
    val context = LocalContext.current
    // The form state is plain remember, so it lasts only while this composable stays in
    // composition and is lost if the activity is recreated.
    val passphrase = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    // Set only by the Generate button; while non-null, the generated passphrase is shown with a
    // copy action.
    val generated = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // A single note slot shared by the copy and save paths, so each new note replaces the previous
    // one.
    val copied = remember { mutableStateOf<String?>(null) }

    // Fetch the session's details once when they aren't loaded yet.
    LaunchedEffect(session) { if (session.me == null) session.refresh() }

    // While locked, the hint says to connect when the session's details (me) are not loaded yet,
    // and to unlock otherwise.
    if (!session.isUnlocked) {
        ListSection(stringResource(R.string.keep_title)) {
            ListRow {
                Text(
                    stringResource(if (session.me == null) R.string.keep_methods_connect else R.string.keep_methods_unlock),
                    color = c.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
        // Returning here skips all the sections below, but the remembered form values are kept for
        // when the session unlocks.
        return
    }

    val hasPassphrase = session.hasPassphrase
    // A passkey counts as enrolled exactly when the session holds a credential id.
    val hasPasskey = session.passkeyCredentialId != null
    // Zero characters means nothing typed and is not too short. A length of 1 through 11 is too
    // short: "abc" (3) fails, while a twelve-character value passes.
    val tooShort = passphrase.value.length in 1..11
    // Exact string comparison, so differences in case or whitespace count as a mismatch.
    val mismatch = again.value != passphrase.value
    val creating = passphrase.value.isNotEmpty()
    // Checks run in order. A 5-character passphrase shows the twelve-minimum message whatever the
    // second field holds. A 15-character one with an empty second field asks to type it again.
    // With "x" in the second field it reports a mismatch.
    val validationMessage = when {
        !creating -> null
        tooShort -> stringResource(R.string.keep_twelve_minimum)
        mismatch -> stringResource(if (again.value.isEmpty()) R.string.keep_type_again else R.string.keep_do_not_match)
        else -> null
    }
    // Keyed on context, so the availability check is not repeated on every recomposition.
    val passkeyAvailable = remember(context) { KeepPasskey.isAvailable(context) }
    // Resolved here during composition because the click lambdas below run outside composition,
    // where stringResource cannot be called.
    val savedPassphrase = stringResource(R.string.keep_passphrase_saved)
    val savedPasskey = stringResource(R.string.keep_passkey_saved)
    val copiedToStore = stringResource(R.string.keep_copied_store)

    // What's enrolled, then managing each method: passphrase, then passkey.
    Column {
        ListSection(stringResource(R.string.keep_unlocks_with)) {
            WorkLabeledRow(
                stringResource(R.string.keep_passkey),
                stringResource(if (hasPasskey) R.string.keep_yes else R.string.keep_no),
            )
            WorkDivider()
            WorkLabeledRow(
                stringResource(R.string.keep_passphrase),
                stringResource(if (hasPassphrase) R.string.keep_yes else R.string.keep_no),
            )
            WorkDivider()
            ListRow {
                Text(
                    stringResource(R.string.keep_mac_needs_passphrase),
                    color = c.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
    }

    // Passphrase: add or change it, or generate one.
    Column {
        ListSection(
            stringResource(if (hasPassphrase) R.string.keep_change_passphrase else R.string.keep_add_passphrase),
        ) {
            ListRow(Modifier, true) {
                KeepSecretField(stringResource(R.string.keep_passphrase), passphrase.value, { passphrase.value = it })
            }
            ListRow(Modifier, true) {
                KeepSecretField(stringResource(R.string.keep_again), again.value, { again.value = it })
            }
            // This row appears only after Generate has been tapped.
            generated.value?.let { generatedValue ->
                ListRow(Modifier, true) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            SelectionContainer {
                                Text(generatedValue, color = c.primary, style = StarlingsType.body.copy(fontFamily = FontFamily.Monospace))
                            }
                        }
                        KeepLinkButton(stringResource(R.string.keep_copy), Icons.Outlined.ContentCopy) {
                            // Inside a click handler, so the label comes from context.getString
                            // rather than stringResource.
                            copySecret(context, context.getString(R.string.keep_passphrase), generatedValue)
                            copied.value = copiedToStore
                        }
                    }
                }
            }
            ListRow {
                if (validationMessage != null) {
                    Text(validationMessage, color = c.secondary, style = StarlingsType.footnote)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Filling both fields with the same value means mismatch is false, so only the
                    // length check can still block saving. The previous note is cleared.
                    TextButton(onClick = {
                        val value = KeepPassphrase.generate()
                        generated.value = value
                        passphrase.value = value
                        again.value = value
                        copied.value = null
                    }) {
                        Text(stringResource(R.string.keep_generate_one), color = c.accent)
                    }
                }
                // Enabled only when something is typed and no validation message applies. An
                // empty, short or mismatched passphrase leaves it disabled.
                KeepAsyncButton(
                    label = stringResource(if (hasPassphrase) R.string.keep_change_passphrase else R.string.keep_save_passphrase),
                    enabled = creating && validationMessage == null,
                    icon = Icons.Outlined.Lock,
                    onClick = {
                        error.value = null
                        try {
                            // The fields are cleared and the saved note set only after
                            // addPassphrase returns. If it throws, the typed values stay so the
                            // save can be retried.
                            session.addPassphrase(passphrase.value)
                            // Emptying the passphrase makes creating false, which hides the
                            // validation message and disables the save button again.
                            passphrase.value = ""
                            again.value = ""
                            copied.value = savedPassphrase
                        } catch (e: Exception) {
                            // The exception's message becomes the error line under the sections;
                            // the typed fields are left untouched.
                            error.value = e.message
                        }
                    },
                )
            }
        }
        Text(
            stringResource(R.string.keep_passphrase_footer),
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = c.secondary,
            style = StarlingsType.footnote,
        )
    }

    // Passkey: only where this device supports passkeys.
    if (passkeyAvailable) {
        Column {
            ListSection(stringResource(R.string.keep_passkey)) {
                ListRow {
                    // Enrolment goes through keepUnlockMethodsEnrolPasskeyAction, which receives
                    // the pre-resolved saved text and the note and error holders so it can report
                    // into the same line as the passphrase path.
                    KeepAsyncButton(
                        label = stringResource(if (hasPasskey) R.string.keep_replace_passkey else R.string.keep_add_passkey),
                        icon = Icons.Outlined.Key,
                        onClick = { keepUnlockMethodsEnrolPasskeyAction(session, context, savedPasskey, error, copied) },
                    )
                }
            }
            Text(
                stringResource(R.string.keep_passkey_footer),
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = c.secondary,
                style = StarlingsType.footnote,
            )
        }
    }

    // The latest note and error, under the sections.
    if (copied.value != null || error.value != null) {
        // Composed only when there is a note or an error. Both can show at once, the note above
        // the error.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            copied.value?.let { Text(it, color = c.secondary, style = StarlingsType.footnote) }
            KeepErrorText(error.value)
        }
    }
}
