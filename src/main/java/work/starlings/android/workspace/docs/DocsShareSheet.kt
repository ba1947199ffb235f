/*
 * Builds two modal bottom sheets for one document: one publishes it on the web and manages access
 * grants, the other sends a signature request. Both draw inside DocsSheetFrame, which supplies the
 * heading, the document name and a scrolling column that stays above the keyboard. Each call to
 * DocsData runs in a coroutine from rememberCoroutineScope. Its result is written into Compose
 * state that the sheet reads back on recomposition, and a failure becomes a danger toast worded by
 * said(). Helpers on DocsShare turn that state into links, request payloads and display words.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.SegmentedChoice
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.toast

/** The shared sheet frame — heading, the document name beneath it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DocsSheetFrame(
    title: String,
    documentTitle: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = Starlings.colors
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded step.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.canvas
    ) {
        // Modifier order matters here. The system-bar and keyboard insets come before
        // verticalScroll, so the scrolling viewport itself shrinks. The padding comes after it, so
        // it pads the scrolled content. No top padding is set.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding() // the fields sit above the keyboard, never under it
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The heading and the document name are grouped 2dp apart. The name is cut to one line
            // with an ellipsis, so a long title cannot push the sheet's content down.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = colors.primary, style = StarlingsType.headline)
                Text(
                    documentTitle,
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The content lambda runs in the outer column's scope, so every child a caller emits
            // is spaced 14dp from the next.
            content()
        }
    }
}

/**
 * All error text in both sheets comes from DocsData.describe, so inline errors and toasts word a
 * failure the same way.
 */
private fun Throwable.said(): String = DocsData.describe(this)

/** The same words for the sharing helpers in the files beside this one. */
@JvmName("saidOf")
internal fun said(error: Throwable): String = error.said()

/**
 * The tone defaults to NEUTRAL, which only the link-copied toast uses; every failure passes DANGER
 * explicitly.
 */
private fun showToast(s: String, tone: ToastTone = ToastTone.NEUTRAL) = toast(s, tone)

/**
 * WWW publish + access grants for one document. Publishing is a single toggle; grants admit
 * anyone with the link or a specific email, in a chosen role, and are revocable. Every call
 * goes through [DocsData].
 */
@Composable
fun DocsShareSheet(
    documentId: String,
    documentTitle: String,
    visibility: String,
    data: DocsData,
    onVisibility: (DocsDocumentDetail) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // This shadows the parameter. Because remember is keyed by documentId, opening another
    // document resets it to the new parameter. For the same document, however, a changed parameter
    // is ignored and the value last stored by the toggle wins.
    var visibility by remember(documentId) { mutableStateOf(visibility) }
    // This flag is true while a setVisibility call is in flight and disables the toggle, so a
    // second tap cannot start a competing request.
    var publishing by remember { mutableStateOf(false) }

    // The next three values drive the list at the bottom: an error takes priority, then a spinner
    // until the first load finishes, then either the empty message or the rows.
    var grants by remember { mutableStateOf<List<DocsGrant>>(emptyList()) }
    var grantsLoaded by remember { mutableStateOf(false) }
    var grantsError by remember { mutableStateOf<String?>(null) }

    // This holds the role word itself, not an index. It must be one of the entries in roles below,
    // or indexOf would hand SegmentedChoice -1.
    var role by remember { mutableStateOf("viewer") }
    var email by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }

    // These strings are read during composition because stringResource is composable, and copy()
    // and the coroutines below cannot call it.
    val copied = stringResource(R.string.docs_link_copied)
    val copyWord = stringResource(R.string.docs_copy_link)
    // Both values are recomputed from the local visibility on every recomposition, so the link row
    // appears as soon as a publish call returns.
    val shared = DocsShare.isShared(visibility)
    val link = DocsShare.www(documentId)

    // This puts the URL on the clipboard as plain text and confirms with a neutral toast. The
    // publish toggle, the copy buttons and grant creation all use it.
    fun copy(url: String) {
        clipboard.setText(AnnotatedString(url))
        showToast(copied)
    }

    // This runs once per documentId and is cancelled if the sheet leaves composition. The
    // cancellation is rethrown so it never shows up as a grants error.
    LaunchedEffect(documentId) {
        try {
            grants = data.grants(documentId)
            grantsError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            grantsError = e.said()
        }
        // This is set after either branch, so a failed load replaces the spinner with the error
        // instead of spinning forever.
        grantsLoaded = true
    }

    DocsSheetFrame(
        title = stringResource(R.string.docs_share),
        documentTitle = documentTitle,
        onDismiss = onDismiss
    ) {
        // --- WWW publication: one toggle, and the link while it is on ----------------------
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val www = stringResource(R.string.docs_share_www)
            // The toggle shows the shared state derived from visibility. onChange receives the
            // requested state and sets publishing before launching, so the toggle is disabled
            // within the same frame.
            StarlingsToggle(
                label = www,
                on = shared,
                enabled = !publishing,
                onChange = { on ->
                    publishing = true
                    scope.launch {
                        try {
                            // The UI takes the visibility from the returned detail rather than
                            // from the toggle's target, so it shows what the server stored. For
                            // example, turning the toggle on sends DocsShare.visibility(true), and
                            // shared then depends on the returned value.
                            val detail = data.setVisibility(documentId, DocsShare.visibility(on))
                            visibility = detail.visibility
                            // The caller receives the full detail so it can update its own copy of
                            // the document.
                            onVisibility(detail)
                            // Publishing hands out the link — leave it on the clipboard.
                            if (on) copy(link)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            showToast(e.said(), ToastTone.DANGER)
                        }
                        // This re-enables the toggle after success or after a caught error.
                        publishing = false
                    }
                }
            )
            // The link row and its copy button exist only while the document is shared; otherwise
            // an explanatory note is shown instead.
            if (shared) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        link,
                        modifier = Modifier.weight(1f),
                        color = colors.secondary,
                        style = StarlingsType.footnote.copy(fontFamily = FontFamily.Monospace),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    IconButton(onClick = { copy(link) }) {
                        Icon(
                            Icons.Outlined.ContentCopy,
                            contentDescription = copyWord,
                            tint = colors.primary
                        )
                    }
                }
                Text(
                    stringResource(R.string.docs_share_www_on),
                    color = colors.secondary,
                    style = StarlingsType.footnote
                )
            } else {
                Text(
                    stringResource(R.string.docs_share_www_off),
                    color = colors.secondary,
                    style = StarlingsType.footnote
                )
            }
        }

        HorizontalDivider(thickness = 1.dp, color = colors.border)

        // --- Grants: who may read it and in which role -------------------------------------
        val roles = listOf("viewer", "commenter")
        // The labels are listed in the same order as roles, so the selected index maps straight
        // back: index 1 sets role to "commenter".
        SegmentedChoice(
            listOf(
                stringResource(R.string.docs_share_can_view),
                stringResource(R.string.docs_share_can_comment)
            ),
            roles.indexOf(role),
            { role = roles[it] }
        )

        // The address is optional. Leaving it blank creates a grant for anyone with the link.
        StarlingsField(
            value = email,
            onValueChange = { email = it },
            placeholder = stringResource(R.string.docs_share_address),
            keyboardType = KeyboardType.Email
        )

        // Whether the grant is open to anyone with the link or bound to one address.
        val note = email.trim().let { bound ->
            if (bound.isEmpty()) stringResource(R.string.docs_share_anyone_note)
            else stringResource(R.string.docs_share_bound_note, bound)
        }
        Text(note, color = colors.secondary, style = StarlingsType.footnote)

        // This button is disabled while a create call is in flight, to avoid duplicate grants from
        // repeated taps.
        FilledButton(
            text = stringResource(R.string.docs_share_create),
            enabled = !creating,
            compact = true,
            onClick = {
                creating = true
                scope.launch {
                    try {
                        // DocsShare.grant builds the request from the chosen role and the
                        // untrimmed field text. The new grant's URL is copied at once, then the
                        // field is cleared, then the list is reloaded from the server rather than
                        // patched locally.
                        val result = data.createGrant(documentId, DocsShare.grant(role, email))
                        copy(result.url)
                        email = ""
                        grants = data.grants(documentId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        showToast(e.said(), ToastTone.DANGER)
                    }
                    // This re-enables the button after success or after a caught error.
                    creating = false
                }
            }
        )

        HorizontalDivider(thickness = 1.dp, color = colors.border)

        // Only the grants that DocsShare.live returns are listed, and the "none" message depends
        // on that filtered list, not on grants itself.
        val live = DocsShare.live(grants)
        when {
            // Delegated local properties are not smart-cast, so the Elvis operator is needed even
            // though this branch already checked for null.
            grantsError != null ->
                Text(grantsError ?: "", color = colors.danger, style = StarlingsType.footnote)
            // The spinner shows only until the first load finishes; the list is not reloaded after
            // that except after a grant is created.
            !grantsLoaded ->
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colors.secondary,
                    strokeWidth = 2.dp
                )
            live.isEmpty() ->
                Text(
                    stringResource(R.string.docs_share_none),
                    color = colors.secondary,
                    style = StarlingsType.footnote
                )
            else -> live.forEach { grant ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // A grant with no email is a link grant and is labelled as open to anyone.
                        Text(
                            grant.email ?: stringResource(R.string.docs_share_anyone),
                            color = colors.primary,
                            style = StarlingsType.body,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The second line combines the role word from DocsShare.roleWord with how
                        // many times the grant has been used.
                        Text(
                            stringResource(
                                R.string.docs_share_used,
                                DocsShare.roleWord(grant.role),
                                grant.useCount
                            ),
                            color = colors.secondary,
                            style = StarlingsType.footnote
                        )
                    }
                    // Each row copies its own grant's URL, not the document's public link.
                    IconButton(onClick = { copy(grant.url) }) {
                        Icon(Icons.Outlined.ContentCopy, contentDescription = copyWord, tint = colors.primary)
                    }
                    // Revoking sets no in-flight flag, so the button stays tappable while the call
                    // runs. On success the list is updated locally through DocsShare.afterRevoke
                    // instead of being refetched.
                    IconButton(onClick = {
                        scope.launch {
                            try {
                                data.revokeGrant(grant.id)
                                grants = DocsShare.afterRevoke(grants, grant.id)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                showToast(e.said(), ToastTone.DANGER)
                            }
                        }
                    }) {
                        Icon(
                            Icons.Outlined.Cancel,
                            contentDescription = stringResource(R.string.docs_revoke),
                            tint = colors.primary
                        )
                    }
                }
            }
        }

        // Done only dismisses the sheet; every change above has already been sent when it was
        // made.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            BorderedButton(text = stringResource(R.string.done), onClick = onDismiss, compact = true)
        }
    }
}

/**
 * Signature request for one document: names the signers, sends, and once sent shows each
 * party's status and when the request expires.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocsSignatureSheet(
    documentId: String,
    documentTitle: String,
    data: DocsData,
    onDismiss: () -> Unit
) {
    val colors = Starlings.colors
    // Resources are captured here because the coroutine below cannot read composition locals, and
    // deliveryFailure needs them to word its message.
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()

    var signers by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // This stays null until a send succeeds. Once set, the sheet swaps the form for the status
    // view and never shows the form again.
    var sent by remember { mutableStateOf<DocsSignatureRequest?>(null) }

    // The signer list is parsed on every recomposition, and the resulting count alone decides
    // whether Send is enabled.
    val count = DocsShare.signers(signers).size

    DocsSheetFrame(
        title = stringResource(R.string.docs_sign_title),
        documentTitle = documentTitle,
        onDismiss = onDismiss
    ) {
        // This stable local copy allows a smart cast, which the delegated sent property does not.
        val request = sent
        if (request != null) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(
                        Icons.Outlined.Verified,
                        contentDescription = null,
                        tint = colors.primary,
                        modifier = Modifier.size(18.dp)
                    )
                    Text(
                        stringResource(R.string.docs_sign_sent),
                        color = colors.primary,
                        style = StarlingsType.body
                    )
                }
                // Each party appears as its address plus a status word from DocsShare.statusWord,
                // in the order the request lists them.
                request.parties.forEach { party ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            party.email,
                            modifier = Modifier.weight(1f),
                            color = colors.primary,
                            style = StarlingsType.footnote,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            DocsShare.statusWord(party.status),
                            color = colors.secondary,
                            style = StarlingsType.footnote
                        )
                    }
                }
                // When DocsShare.expiryDay yields null, a generic expiry sentence is shown instead
                // of a dated one.
                val expiry = DocsShare.expiryDay(request)
                Text(
                    if (expiry != null) stringResource(R.string.docs_sign_expires_on, expiry)
                    else stringResource(R.string.docs_sign_expires_default),
                    color = colors.secondary,
                    style = StarlingsType.footnote
                )
            }
        } else {
            // Signers are typed as free text in a field of up to five lines, and DocsShare.signers
            // splits them into addresses.
            StarlingsField(
                value = signers,
                onValueChange = { signers = it },
                placeholder = stringResource(R.string.docs_sign_signers),
                keyboardType = KeyboardType.Email,
                singleLine = false,
                maxLines = 5
            )

            StarlingsField(
                value = subject,
                onValueChange = { subject = it },
                placeholder = stringResource(R.string.docs_sign_subject)
            )

            StarlingsField(
                value = note,
                onValueChange = { note = it },
                placeholder = stringResource(R.string.docs_sign_note),
                singleLine = false,
                maxLines = 4
            )

            Text(
                stringResource(R.string.docs_sign_version_note),
                color = colors.secondary,
                style = StarlingsType.footnote
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            // The same button reads Cancel before sending and Done afterwards; both simply
            // dismiss.
            BorderedButton(
                text = stringResource(if (request != null) R.string.done else R.string.docs_cancel),
                onClick = onDismiss,
                compact = true
            )
            if (request == null) {
                // Send requires at least one parsed signer and no request already in flight.
                FilledButton(
                    text = stringResource(R.string.docs_send),
                    enabled = !sending && count > 0,
                    compact = true,
                    onClick = {
                        sending = true
                        scope.launch {
                            // The signer text is passed raw for the data layer to parse, while the
                            // subject and note are trimmed. The call returns a Result, so failures
                            // arrive through onFailure rather than as exceptions.
                            data.request(
                                documentId = documentId,
                                signers = signers,
                                subject = subject.trim(),
                                note = note.trim()
                            )
                                .onSuccess { stamped ->
                                    // A mailer rejection is not a success — show its reason
                                    // instead of a signature that was never sent.
                                    val failure = stamped.deliveryFailure(resources)
                                    // When the mailer reports a delivery failure, sent stays null
                                    // and the form remains, so the user can correct it and send
                                    // again.
                                    if (failure != null) showToast(failure, ToastTone.DANGER)
                                    else {
                                        sent = stamped
                                        showToast("✓", ToastTone.SUCCESS)
                                    }
                                }
                                .onFailure { e -> showToast(e.said(), ToastTone.DANGER) }
                            // This re-enables Send after either outcome, which matters only on
                            // failure, since a success replaces the form.
                            sending = false
                        }
                    }
                )
            }
        }
    }
}
