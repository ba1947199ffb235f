/*
 * Shows the Keep password manager: it checks the session's state first, then navigates a saved
 * stack of pages over a landing screen. KeepScreen reads session.state and sends anything short of
 * Unlocked to KeepGates. KeepGates picks a connect button, a loading note, a retry, the enrolment
 * gate or the unlock gate. Once the session is unlocked, the top of the stack picks the page, and
 * an empty stack shows either the project landing or the vault list. The gates change the shared
 * KeepSession through refresh, unlock and the enrol helpers, and the UI recomposes as its state
 * moves on.
 */
package work.starlings.android.keep.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.keep.KeepAccess
import work.starlings.android.keep.KeepMe
import work.starlings.android.keep.KeepPasskey
import work.starlings.android.keep.KeepPasskeyError
import work.starlings.android.keep.KeepSession
import work.starlings.android.ui.SegmentedChoice
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkTopBar

// Saves the stack as encoded page lines; lines that no longer decode are dropped.
private val KeepStackSaver: Saver<SnapshotStateList<KeepPage>, ArrayList<String>> = Saver(
    save = { stack -> ArrayList(stack.map { KeepPage.encode(it) }) },
    restore = { lines ->
        mutableStateListOf<KeepPage>().apply { addAll(lines.mapNotNull { KeepPage.decode(it) }) }
    },
)

/**
 * Keep, the password manager.
 *
 * Nested navigation is a local stack of encoded pages over the landing screen.
 * Until the session is unlocked, the gates show instead.
 */
@Composable
fun KeepScreen(access: KeepAccess, landing: KeepLanding, onBack: () -> Unit) {
    // The session is read from access on every composition; its state drives each branch below,
    // and a new session instance also reruns the refresh effect.
    val session = access.session
    // rememberSaveable with KeepStackSaver keeps the open pages across configuration changes and
    // process recreation; a restored line that no longer decodes is dropped, so the stack can come
    // back shorter.
    val stack = rememberSaveable(saver = KeepStackSaver) { mutableStateListOf<KeepPage>() }
    // push and pop are remembered so the pages get stable lambdas; pop falls through to onBack at
    // the landing, so with two pages open two pops reach the landing and a third leaves Keep.
    val push: (KeepPage) -> Unit = remember(stack) { { page -> stack.add(page) } }
    val pop: () -> Unit = remember(stack, onBack) {
        { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) else onBack() }
    }

    // Enabled only while pages are stacked; at the landing the system back is left to handlers
    // further out, so this handler never calls onBack itself.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }

    // Refreshes whenever the session changes; every page change touches it.
    LaunchedEffect(session) { session.refresh() }
    // Keyed on the stack size, so the session is touched on first show and after every push or
    // pop, and not on other recompositions.
    DisposableEffect(stack.size) {
        session.touch()
        onDispose {}
    }

    val state = session.state
    val title = stringResource(R.string.keep_title)

    // Any state but Unlocked replaces the whole page area with a top bar and the matching gate;
    // the early return keeps stacked pages from being composed while locked, though the stack
    // itself is kept for after unlock.
    if (state !is KeepSession.State.Unlocked) {
        Column(Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
            // A project landing keeps the project's name in the bar, so the title matches what the
            // project vault shows once unlocked.
            WorkTopBar(
                onBack = onBack,
                backContentDescription = stringResource(R.string.back),
                title = when (landing) {
                    is KeepLanding.Project -> landing.name
                    else -> title
                },
            )
            KeepGates(access, state)
        }
        return
    }

    // The top of the stack wins; with an empty stack the landing decides between a single
    // project's vault and the vault list.
    when (val page = stack.lastOrNull()) {
        null -> when (landing) {
            is KeepLanding.Project ->
                KeepProjectVault(session = session, project = landing, onBack = onBack, push = push)
            KeepLanding.Vaults ->
                KeepVaultsScreen(session = session, onBack = onBack, push = push)
        }
        is KeepPage.Vault ->
            KeepVaultScreen(session = session, vaultId = page.id, pop = pop, push = push)
        is KeepPage.Item ->
            KeepItemScreen(session = session, vaultId = page.vaultId, itemId = page.itemId, pop = pop)
        KeepPage.Settings ->
            KeepSettingsScreen(session = session, onBack = pop)
    }
}

/**
 * The gate for each state short of unlocked: connecting, loading, failed,
 * not yet enrolled, or locked.
 */
@Composable
fun KeepGates(access: KeepAccess, state: KeepSession.State) {
    val session = access.session
    when (state) {
        // A connect failure is shown through access.errorMessage, falling back to the plain
        // connect prompt while that is null.
        KeepSession.State.Disconnected -> KeepGate(
            title = stringResource(R.string.keep_title),
            message = access.errorMessage ?: stringResource(R.string.keep_connect_message),
        ) {
            // linkAccess is handed the whole access rather than the session, and the click lambda
            // is rebuilt only when access changes.
            KeepAsyncButton(
                stringResource(R.string.keep_connect),
                icon = Icons.Filled.Link,
                onClick = remember(access) { { linkAccess(access) } },
            )
        }
        KeepSession.State.Loading -> Box(
            Modifier.fillMaxSize().background(Starlings.colors.canvas),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.keep_connecting),
                color = Starlings.colors.secondary,
                style = StarlingsType.body,
            )
        }
        is KeepSession.State.Failed -> KeepGate(
            title = stringResource(R.string.keep_title),
            message = state.message,
        ) {
            // Retrying only calls refresh; this gate is replaced once the session's state changes.
            KeepAsyncButton(
                stringResource(R.string.keep_try_again),
                primary = false,
                icon = Icons.Filled.Refresh,
                onClick = remember(session) { { session.refresh() } },
            )
        }
        is KeepSession.State.Unenrolled -> KeepEnrolGate(session, state.me)
        is KeepSession.State.Locked -> KeepUnlockGate(session)
        // KeepScreen never passes Unlocked here; the branch only keeps the when exhaustive.
        is KeepSession.State.Unlocked -> Unit
    }
}

/**
 * First use: sets up the vault with a passkey or a passphrase. The choice is
 * only offered when the phone supports passkeys.
 */
@Composable
private fun KeepEnrolGate(session: KeepSession, me: KeepMe) {
    val context = LocalContext.current
    // Checked once per context; it decides whether the passkey choice is offered at all and which
    // form shows first.
    val passkeyOffered = remember(context) { KeepPasskey.isAvailable(context) }

    // Prefer the passkey when the phone has one.
    val usePasskeyState = remember { mutableStateOf(passkeyOffered) }
    var usePasskey by usePasskeyState
    // The passphrase fields and the error use plain remember, not rememberSaveable, so they do not
    // outlive this composition.
    val passphraseState = remember { mutableStateOf("") }
    val againState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    var passphrase by passphraseState
    var again by againState
    val error by errorState

    // The minimum feeds the button's enabled check, enrolPassphrase and the too-short message; an
    // eleven-character passphrase keeps the button disabled.
    val minimum = 12
    val tooShort = stringResource(R.string.keep_use_at_least, minimum)
    val mismatch = stringResource(R.string.keep_passphrases_differ)

    KeepGate(
        title = stringResource(R.string.keep_set_up),
        message = stringResource(R.string.keep_set_up_message),
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Without passkey support the choice is hidden and usePasskey starts false, so only
            // the passphrase form can show.
            if (passkeyOffered) {
                SegmentedChoice(
                    options = listOf(
                        stringResource(R.string.keep_passkey),
                        stringResource(R.string.keep_passphrase),
                    ),
                    selected = if (usePasskey) 0 else 1,
                    onSelect = remember { { i: Int -> usePasskey = i == 0 } },
                )
            }

            if (usePasskey) {
                Text(
                    stringResource(R.string.keep_passkey_enrol_hint),
                    color = Starlings.colors.secondary,
                    style = StarlingsType.footnote,
                    textAlign = TextAlign.Center,
                )
                KeepAsyncButton(
                    stringResource(R.string.keep_create_passkey),
                    icon = Icons.Outlined.Key,
                    onClick = remember(context, session, me) {
                        // enrolPasskey sets the error; a phone without PRF switches the form to the
                        // passphrase fields.
                        { enrolPasskey(context, session, me, errorState, usePasskeyState) }
                    },
                )
            } else {
                KeepSecretField(
                    value = passphrase,
                    onValueChange = remember { { passphrase = it } },
                    label = stringResource(R.string.keep_passphrase),
                )
                KeepSecretField(
                    value = again,
                    onValueChange = remember { { again = it } },
                    label = stringResource(R.string.keep_again),
                )
                Text(
                    stringResource(R.string.keep_forgetting),
                    color = Starlings.colors.secondary,
                    style = StarlingsType.footnote,
                    textAlign = TextAlign.Center,
                )
                // Enabled only for at least twelve characters with both fields equal; a one-letter
                // difference in the repeat keeps it off. The remembered lambda reads passphrase
                // and again through their state, so it still sees the current text without them as
                // keys.
                KeepAsyncButton(
                    stringResource(R.string.keep_set_passphrase),
                    icon = Icons.Outlined.Lock,
                    enabled = passphrase.length >= minimum && passphrase == again,
                    onClick = remember(tooShort, mismatch, session) {
                        { enrolPassphrase(minimum, tooShort, mismatch, session, errorState, passphraseState, againState) }
                    },
                )
            }

            // Only the enrol calls change the error, so it stays visible when switching between
            // the passkey and passphrase forms.
            KeepErrorText(error)
        }
    }
}

/**
 * Locked: unlocks by passkey, by passphrase, or offers to check again when
 * neither is set up. The passkey is offered automatically, once, on arrival.
 */
@Composable
private fun KeepUnlockGate(session: KeepSession) {
    val context = LocalContext.current
    // Checked once per context; a stored credential is only usable when this is true.
    val passkeyOffered = remember(context) { KeepPasskey.isAvailable(context) }

    val passphraseState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    var passphrase by passphraseState
    val error by errorState
    // Whether the passkey prompt has already been shown on its own.
    val passkeyAutoPrompted = rememberSaveable { mutableStateOf(false) }

    // A stored credential id is ignored on a phone without passkey support, so hasPasskey needs
    // both.
    val hasPasskey = passkeyOffered && session.passkeyCredentialId != null
    val hasPassphrase = session.hasPassphrase
    // For example, a passkey plus a passphrase picks the both message, while neither picks the
    // passkey-only message shown beside the check-again button.
    val prompt = stringResource(
        when {
            hasPasskey && hasPassphrase -> R.string.keep_unlock_both_message
            hasPasskey -> R.string.keep_unlock_passkey_message
            hasPassphrase -> R.string.keep_unlock_passphrase_message
            else -> R.string.keep_unlock_passkey_only
        },
    )
    val wrongPassphrase = stringResource(R.string.keep_wrong_passphrase)

    // Offers the passkey prompt once on its own.
    LaunchedEffect(hasPasskey) {
        // The flag is saved and set before prompting, so a rotation does not prompt again, even if
        // the first prompt was cancelled. Keying on hasPasskey lets it fire later if a credential
        // appears while this gate shows.
        if (hasPasskey && !passkeyAutoPrompted.value) {
            passkeyAutoPrompted.value = true
            unlockPasskeyGate(session, context, errorState)
        }
    }

    KeepGate(title = stringResource(R.string.keep_unlock_title), message = prompt) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (hasPasskey) {
                KeepAsyncButton(
                    stringResource(R.string.keep_unlock_with_passkey),
                    icon = Icons.Outlined.Fingerprint,
                    onClick = remember(session, context) {
                        { unlockPasskeyGate(session, context, errorState) }
                    },
                )
            }
            if (hasPassphrase) {
                // Each submit from the field bumps this; the effect runs the unlock.
                val tick = remember { mutableStateOf(0) }
                // Keyed on tick, so each submit restarts the effect and cancels an unlock still
                // running from the previous one; the initial 0 is skipped, so nothing runs on
                // first show. The tick lives inside this branch and resets if the passphrase
                // option goes away.
                LaunchedEffect(tick.value) {
                    unlockOnSubmit(tick, session, wrongPassphrase, passphraseState, errorState)
                }
                KeepSecretField(
                    value = passphrase,
                    onValueChange = remember { { passphrase = it } },
                    label = stringResource(R.string.keep_passphrase),
                    onDone = { tick.value += 1 },
                )
                // The passphrase button is primary only when no passkey is offered, and stays
                // disabled while the field is empty.
                KeepAsyncButton(
                    stringResource(R.string.keep_unlock),
                    icon = Icons.Outlined.LockOpen,
                    primary = !hasPasskey,
                    enabled = passphrase.isNotEmpty(),
                    onClick = remember(session, wrongPassphrase) {
                        { keepUnlockGateUnlockAction(session, wrongPassphrase, passphraseState, errorState) }
                    },
                )
            }
            // With neither method set up, refreshing the session is the only way forward from this
            // gate.
            if (!hasPasskey && !hasPassphrase) {
                KeepAsyncButton(
                    stringResource(R.string.keep_check_again),
                    primary = false,
                    icon = Icons.Filled.Refresh,
                    onClick = remember(session) { { keepUnlockGateRefreshAction(session) } },
                )
            }
            KeepErrorText(error)
            // The idle-lock note is shown only when there is some way to unlock.
            if (hasPasskey || hasPassphrase) {
                Text(
                    stringResource(R.string.keep_idle_lock),
                    modifier = Modifier.padding(top = 2.dp),
                    color = Starlings.colors.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
    }
}

/**
 * A passkey for the session's relying party, bound to the activity behind
 * [context] when there is one.
 */
fun keepPasskey(context: Context, session: KeepSession): KeepPasskey =
    KeepPasskey(KeepPasskey.activityOf(context) ?: context, session.client.relyingPartyIdentifier)

/** Unlocks with whatever was typed; any failure reads as a wrong passphrase. */
internal suspend fun keepUnlockWithPassphrase(
    session: KeepSession,
    wrongPassphrase: String,
    passphrase: MutableState<String>,
    error: MutableState<String?>,
) {
    // An empty field does nothing; the text is cleared only after a successful unlock, so a
    // wrong passphrase stays in the field for editing.
    if (passphrase.value.isEmpty()) return
    error.value = null
    try {
        session.unlock(passphrase.value)
        passphrase.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        error.value = wrongPassphrase
    }
}

/**
 * Unlocks by passkey. Backing out of the system prompt is not shown as an
 * error; the secret is wiped once the session has used it.
 */
internal suspend fun keepUnlockPasskey(session: KeepSession, context: Context, error: MutableState<String?>) {
    error.value = null
    // Without a stored credential it returns quietly after clearing the error.
    val credential = session.passkeyCredentialId ?: return
    try {
        val passkey = keepPasskey(context, session)
        val secret = passkey.unlock(credential)
        // The inner try zeroes the secret whether session.unlock succeeds or throws, before
        // the outer handlers see any failure.
        try {
            session.unlock(secret)
        } finally {
            secret.fill(0)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: KeepPasskeyError.Cancelled) {
    } catch (e: Exception) {
        // Other failures show their message; one without a message leaves error null.
        error.value = e.message
    }
}
