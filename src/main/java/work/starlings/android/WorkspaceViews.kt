/*
 * Builds the shared workspace views and one suspend helper around the state StarlingsApp holds.
 * The add-workspace sheet makes an AddWorkspaceFlow wired to app callbacks and draws itself from
 * the flow's address, lookup, access, button and failure state. It sends edits, submit and retry
 * back into the flow, and the flow must be disposed when the sheet leaves composition. The door
 * lists known workspaces from a lifecycle-aware state flow and passes a pick to its caller, which
 * can run pickOnDoor to sign in and enter, with sign-in results mapped onto the flow's failure
 * kinds. The link-offer dialog and the arrival toast each show at most one pending item from the
 * app.
 */
package work.starlings.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.GatheringDots
import work.starlings.android.ui.GatheringDotsView
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkspaceDoorRow
import work.starlings.android.ui.toast

// Workspace views drawn by more than one surface: the mark, the
// add-workspace sheet and its flow, the workspace doors, the link-offer
// dialog, and the arrival announcement.

/** The add-workspace sheet's flow, remembered per app. */
@Composable
internal fun rememberAddWorkspaceFlow(app: StarlingsApp): AddWorkspaceFlow {
    // This scope belongs to the composition, so coroutines the flow launches on it are cancelled
    // when the caller leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on app only, so the flow survives recomposition and a new app builds a fresh flow. The
    // lambdas read app state when they are called, such as current.value and isCallLive, so the
    // flow sees live values rather than the values present when it was remembered. The context
    // they capture is the one from the composition that built the flow.
    return remember(app) {
        AddWorkspaceFlow(
            scope = scope,
            lookUp = { address -> app.directory.lookUp(address) },
            signIn = { workspace -> app.signIn(workspace, context) },
            hasSession = app::hasSession,
            isLocked = { app.isCallLive() },
            current = { app.workspaces.current.value },
            signedInAddress = { app.account.session.credentials()?.email },
            enter = { workspace -> app.enter(workspace) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddWorkspaceSheet(
    app: StarlingsApp,
    onDismiss: () -> Unit,
    onSignInCurrent: (() -> Unit)? = null
) {
    val c = Starlings.colors
    val flow = rememberAddWorkspaceFlow(app)
    // Reassigned on every recomposition, so the remembered flow always calls the latest onDismiss
    // and onSignInCurrent lambdas. onDismiss doubles as the success exit that closes the sheet
    // once a workspace is entered.
    flow.onEntered = onDismiss
    flow.onSignInCurrent = onSignInCurrent
    // Keyed on flow, so disposal runs when the sheet leaves composition or when a new app replaces
    // the flow.
    DisposableEffect(flow) { onDispose { flow.cancel() } }

    // A swipe, back press or scrim tap is ignored while flow.isBusy, so the sheet cannot close in
    // the middle of a sign-in or opening.
    ModalBottomSheet(
        onDismissRequest = {
            if (flow.isBusy) return@ModalBottomSheet
            onDismiss()
        },
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !flow.isBusy }
        ),
        containerColor = c.panel
    ) {
        // The padding and inset modifiers come after verticalScroll, so they pad the scrolled
        // content. The last items can then scroll clear of the navigation bar and the on-screen
        // keyboard.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(stringResource(R.string.workspace_add_title), style = StarlingsType.title3, color = c.primary)

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.workspace_address),
                    style = StarlingsType.subheadline.copy(fontWeight = FontWeight.Medium),
                    color = c.secondary
                )
                Box(contentAlignment = Alignment.TopStart) {
                    // When the suffix shows, 110dp of trailing padding keeps typed text from
                    // running under it; otherwise the field uses its full width.
                    StarlingsField(
                        value = flow.address,
                        onChange = flow::updateAddress,
                        placeholder = stringResource(R.string.workspace_address_placeholder),
                        accessibilityLabel = stringResource(R.string.workspace_address),
                        keyboardType = KeyboardType.Uri,
                        trailingInset = if (flow.showsSuffix) 110.dp else 0.dp
                    )
                    // The suffix is drawn over the field's end, 14dp in from the edge. It is only
                    // decoration and never becomes part of flow.address.
                    if (flow.showsSuffix) {
                        Text(
                            ".${Contracts.WORKSPACE_HOST_SUFFIX}",
                            style = StarlingsType.body,
                            color = c.secondary,
                            maxLines = 1,
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 14.dp)
                        )
                    }
                }
            }

            LookupView(flow)

            Text(
                stringResource(R.string.workspace_next_step),
                style = StarlingsType.footnote,
                color = c.secondary
            )

            // The title follows flow.button, so SwitchTo with the name "Design" formats
            // workspace_switch_to with "Design". canSubmit gates the tap, and a tap runs
            // flow.submit.
            FilledButton(
                text = when (val button = flow.button) {
                    AddWorkspaceFlow.Button.SigningIn ->
                        stringResource(R.string.workspaces_signing_in)
                    AddWorkspaceFlow.Button.Opening ->
                        stringResource(R.string.workspace_opening)
                    is AddWorkspaceFlow.Button.SwitchTo ->
                        stringResource(R.string.workspace_switch_to, button.name)
                    AddWorkspaceFlow.Button.Continue ->
                        stringResource(R.string.workspace_continue_sign_in)
                },
                onClick = flow::submit,
                enabled = flow.canSubmit
            )

            // A failure from submitting shows below the button. Lookup failures show in LookupView
            // instead, and both retry through flow::retry.
            flow.failure?.let { failure ->
                WorkErrorNotice(
                    stringResource(AddWorkspaceFlow.message(failure)),
                    stringResource(R.string.workspaces_retry),
                    flow::retry
                )
            }
        }
    }
}

@Composable
private fun LookupView(flow: AddWorkspaceFlow) {
    val c = Starlings.colors
    // Idle draws nothing, Looking shows busy dots with a caption, Found shows a card for the
    // workspace and Failed shows an error notice with retry.
    when (val lookup = flow.lookup) {
        AddWorkspaceFlow.Lookup.Idle -> Unit
        AddWorkspaceFlow.Lookup.Looking -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GatheringDotsView(diameter = 16.dp, color = c.secondary, motion = GatheringDots.Motion.BUSY)
            Text(
                stringResource(R.string.workspace_looking_up),
                style = StarlingsType.footnote,
                color = c.secondary
            )
        }

        is AddWorkspaceFlow.Lookup.Found -> {
            val workspace = lookup.workspace
            val shape = RoundedCornerShape(StarlingsRadius.field)
            // Resolved before the Row so the check icon gets a localized content description.
            val foundLabel = stringResource(R.string.workspace_found)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(c.elevated, shape)
                    .border(1.dp, c.border, shape)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The mark is loaded, or falls back to an initial, through WorkspaceMark just as
                // the door rows do.
                WorkspaceMark(workspace, size = 32.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            workspace.name,
                            style = StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                            color = c.primary,
                            maxLines = 1
                        )
                        Icon(
                            Icons.Filled.CheckCircle, foundLabel,
                            tint = c.secondary, modifier = Modifier.size(14.dp)
                        )
                    }
                    Text(workspace.address, style = StarlingsType.caption, color = c.secondary, maxLines = 1)
                    // A null access draws no line. ForAccounts joins its domains with ", ", so
                    // ["a.org", "b.org"] shows as "a.org, b.org".
                    when (val access = flow.access) {
                        null -> Unit
                        AddWorkspaceFlow.Access.ThisWorkspace -> Text(
                            stringResource(R.string.workspace_youre_in_this),
                            style = StarlingsType.caption,
                            color = c.secondary
                        )
                        is AddWorkspaceFlow.Access.ForAccounts -> Text(
                            stringResource(R.string.workspace_for_accounts, access.domains.joinToString(", ")),
                            style = StarlingsType.caption,
                            color = c.secondary
                        )
                        AddWorkspaceFlow.Access.NeedsInvite -> Text(
                            stringResource(R.string.workspace_needs_invite),
                            style = StarlingsType.caption,
                            color = c.secondary
                        )
                    }
                }
            }
        }

        is AddWorkspaceFlow.Lookup.Failed -> WorkErrorNotice(
            stringResource(AddWorkspaceFlow.message(lookup.failure)),
            stringResource(R.string.workspaces_retry),
            flow::retry
        )
    }
}

/** The workspace's mark at `size`: its loaded image, else gathering dots
 *  while signed out, else its initial on a tinted tile. */
@Composable
internal fun WorkspaceMark(
    workspace: StarlingsWorkspace,
    size: Dp,
    signedOut: Boolean = false,
    ink: Color = Starlings.colors.primary
) {
    // The app comes from the application context with a safe cast, so where the application is not
    // a StarlingsApp no mark is loaded and the view falls back to dots or the initial.
    val context = LocalContext.current.applicationContext
    val app = context as? StarlingsApp
    // Loading restarts only when the origin or mark URL changes, not on every recomposition.
    LaunchedEffect(workspace.webOrigin, workspace.markUrl) { app?.marks?.load(workspace) }
    val svg = app?.marks?.mark(workspace)
    // Parsing is remembered per svg value, so the picture is rebuilt only when the mark's content
    // changes.
    val picture = remember(svg) { svg?.let { WorkspaceMarkPicture.of(it) } }
    Box(
        Modifier
            .size(size)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center
    ) {
        // A loaded picture always wins, even when signed out. Gathering dots show only when there
        // is no picture and signedOut is set; otherwise the initial tile shows.
        when {
            picture != null -> WorkspaceMarkPictureView(picture, size, ink)
            signedOut -> GatheringDotsView(size, ink)
            else -> {
                // Corner radius and text size scale with size. At 32dp the corner is 7.04dp and
                // the text 18.56dp. Converting through LocalDensity divides out the user's font
                // scale, so the initial stays in proportion to its tile.
                val shape = RoundedCornerShape(size * 0.22f)
                val density = LocalDensity.current
                Box(
                    Modifier
                        .size(size)
                        .background(ink.copy(alpha = 0.12f), shape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        workspace.initial,
                        style = StarlingsType.subheadline.copy(
                            fontSize = with(density) { (size * 0.58f).toSp() },
                            fontWeight = FontWeight.SemiBold
                        ),
                        color = ink
                    )
                }
            }
        }
    }
}

/** A door for every known workspace, plus a link to enter one by address. */
@Composable
internal fun WorkspaceDoor(
    app: StarlingsApp,
    busyOrigin: String?,
    onPick: (StarlingsWorkspace) -> Unit,
    onEnterAddress: () -> Unit
) {
    val c = Starlings.colors
    // Collection follows the host lifecycle, so the list stops updating while the host is below
    // STARTED.
    val known by app.workspaces.known.collectAsStateWithLifecycle()
    val signIn = stringResource(R.string.sign_in)
    val open = stringResource(R.string.workspaces_open)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        for (workspace in known) {
            // Keyed on busyOrigin as well as the workspace, so the signed-in email is re-read when
            // a pick starts or ends. A null email gives the "Sign in" status and a signed-out
            // mark.
            val who = remember(workspace, busyOrigin) { app.signedInEmail(workspace) }
            WorkspaceDoorRow(
                name = workspace.name,
                detail = workspace.rowDetail(who),
                action = if (who != null) open else signIn,
                busy = busyOrigin == workspace.webOrigin,
                enabled = busyOrigin == null,
                onClick = { onPick(workspace) },
                mark = { WorkspaceMark(workspace, size = 24.dp, signedOut = who == null) }
            )
        }
        // The address link follows the same busy rule as the rows: disabled and drawn at half
        // opacity. It is given a button role and an explicit description for accessibility.
        val enterAddress = stringResource(R.string.workspace_enter_address)
        Text(
            enterAddress,
            style = StarlingsType.footnote.copy(fontWeight = FontWeight.Medium),
            color = c.secondary,
            modifier = Modifier
                .clickable(
                    enabled = busyOrigin == null,
                    role = Role.Button,
                    onClick = onEnterAddress
                )
                .semantics { contentDescription = enterAddress }
                .alpha(if (busyOrigin == null) 1f else 0.5f)
                .padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}

/** Open a workspace from the door: sign in where you aren't, then enter.
 *  `null` when opened or cancelled; otherwise what stopped it. */
internal suspend fun pickOnDoor(
    app: StarlingsApp,
    workspace: StarlingsWorkspace,
    from: Context
): AddWorkspaceFlow.Failure? {
    // Workspaces are matched by webOrigin, so a picked workspace with the current origin takes
    // this branch even when it is a different object.
    if (workspace.webOrigin == app.workspaces.current.value.webOrigin) {
        // Coming back to where you already are is signing in, not switching.
        app.account.dismissFailure()
        app.account.signIn(from)
        return null
    }
    // Sign-in runs only for a workspace without a session. A cancelled sign-in returns null, so
    // the caller shows nothing, as it does after success.
    if (!app.hasSession(workspace)) {
        when (app.signIn(workspace, from)) {
            StarlingsApp.SignInResult.SIGNED_IN -> Unit
            StarlingsApp.SignInResult.CANCELLED -> return null
            StarlingsApp.SignInResult.NOT_INVITED -> return AddWorkspaceFlow.Failure.NOT_INVITED
            StarlingsApp.SignInResult.FAILED -> return AddWorkspaceFlow.Failure.SIGN_IN_FAILED
        }
    }
    // Entering refused while a call is live: ask to leave the call.
    if (!app.enter(workspace) && app.isCallLive()) {
        return AddWorkspaceFlow.Failure.LEAVE_CALL
    }
    return null
}

/** Confirms opening a link offered for a workspace. */
@Composable
internal fun LinkOfferDialog(app: StarlingsApp) {
    // Collection starts before the null check, so the dialog appears as soon as an offer is posted
    // and nothing is drawn while the offer is null.
    val offer by app.linkOffer.collectAsStateWithLifecycle()
    val offered = offer ?: return
    val c = Starlings.colors
    AlertDialog(
        onDismissRequest = app::dismissLinkOffer,
        title = {
            Text(
                stringResource(R.string.workspace_link_for, offered.workspace.name),
                style = StarlingsType.headline
            )
        },
        confirmButton = {
            TextButton(onClick = app::acceptLinkOffer) {
                Text(
                    stringResource(R.string.workspace_link_open_in, offered.workspace.name),
                    color = c.primary
                )
            }
        },
        dismissButton = {
            TextButton(onClick = app::dismissLinkOffer) {
                Text(stringResource(R.string.workspaces_cancel), color = c.primary)
            }
        },
        containerColor = c.elevated,
        titleContentColor = c.primary
    )
}

/** Shows a pending workspace-arrival message as a toast, if there is one. */
internal fun announceArrival(app: StarlingsApp) {
    // A null arrival means nothing is pending and no toast shows. The message comes from
    // app.getString, so this can run outside composition.
    val arrival = app.workspaces.takeArrival() ?: return
    toast(app.getString(R.string.workspaces_arrived, arrival))
}
