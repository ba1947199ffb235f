/*
 * Shows an approval sheet for a Keep release request and releases the item only after the operator
 * confirms. When the sheet opens, the session is refreshed. Once the session is unlocked, the
 * request is resolved to a real vault and item. Those resolved values supply the displayed names
 * and also decide whether confirm is enabled. Confirming calls session.release with the chosen
 * duration in seconds, passes the card to onApproved and then closes the sheet. All state lives in
 * remember slots, so it lasts only as long as this composition.
 */
package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.keep.KeepAccess
import work.starlings.android.keep.KeepItemSummary
import work.starlings.android.keep.KeepRelease
import work.starlings.android.keep.KeepReleaseRequest
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSheet

/**
 * Approval sheet for a Keep release: an agent has asked for one item in one vault,
 * and nothing is released until the operator approves here.
 */
@Composable
fun KeepReleaseSheet(
    access: KeepAccess,
    request: KeepReleaseRequest,
    agentName: String,
    askedFor: String?,
    onApproved: suspend (KeepRelease) -> Unit,
    onClose: () -> Unit,
) {
    val colors = Starlings.colors
    val session = access.session
    val scope = rememberCoroutineScope()

    // Starts at QUARTER_HOUR. The dropdown below replaces it, and approve reads duration.seconds
    // only when the release is actually made.
    var duration by remember { mutableStateOf(KeepReleaseDuration.QUARTER_HOUR) }
    var menuOpen by remember { mutableStateOf(false) }
    // Resolved before approval, so the sheet shows the item's and vault's real
    // names rather than the labels written in the request.
    var vault by remember { mutableStateOf<KeepVaultDetail?>(null) }
    var item by remember { mutableStateOf<KeepItemSummary?>(null) }
    // Resolve and approve failures are kept apart. The body shows resolveError first, so a resolve
    // failure hides any approve message.
    var resolveError by remember { mutableStateOf<String?>(null) }
    var approveError by remember { mutableStateOf<String?>(null) }
    // Guards against double taps. approve returns early while this is true, and the confirm button
    // is disabled at the same time.
    var approving by remember { mutableStateOf(false) }
    // The card from a release whose delivery then failed. Later attempts deliver
    // this same card instead of releasing again.
    var released by remember { mutableStateOf<KeepRelease?>(null) }
    // Read during composition because stringResource is composable and cannot be called from the
    // coroutine's catch block.
    val cardNotDelivered = stringResource(R.string.keep_release_card_failed)

    // Refresh the session when the sheet opens.
    LaunchedEffect(session) { session.refresh() }

    val unlocked = session.isUnlocked
    // Keyed on unlocked, so it runs again each time the lock state flips. It does nothing while
    // locked or once vault is set, so relocking and unlocking does not resolve a second time. If
    // the thrown exception has a null message, resolveError stays null and no error is shown.
    LaunchedEffect(unlocked) {
        if (!unlocked || vault != null) return@LaunchedEffect
        try {
            val resolved = session.resolveRelease(request)
            vault = resolved.first
            item = resolved.second
            resolveError = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition ends the effect instead of
            // being reported as a resolve failure.
            throw e
        } catch (e: Exception) {
            resolveError = e.message
        }
    }

    // Needs both vault and item to be resolved. Otherwise it returns silently, which matches the
    // disabled confirm button.
    fun approve() {
        val resolvedVault = vault ?: return
        val resolvedItem = item ?: return
        if (approving) return
        approving = true
        approveError = null
        // The coroutine belongs to rememberCoroutineScope, so it is cancelled if the sheet leaves
        // composition mid-release.
        scope.launch {
            try {
                // Worked case: on the first tap the release succeeds but onApproved throws.
                // released now holds the card, and the error reads cardNotDelivered. A second tap
                // skips session.release and calls onApproved with that same card.
                val card = released ?: run {
                    // A card already issued is never released a second time.
                    val fresh = session.release(
                        request,
                        resolvedVault,
                        resolvedItem,
                        duration.seconds,
                    )
                    released = fresh
                    fresh
                }
                // Delivery can fail after the release succeeded; the card stays in
                // state so the next attempt only repeats the delivery.
                onApproved(card)
                // Reached only after onApproved returns without throwing, so a failed delivery
                // keeps the sheet open for a retry.
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A release that never issued keeps its own message; one that did
                // issue reports that the card was not delivered.
                approveError = if (released == null) e.message else cardNotDelivered
            } finally {
                // Runs on success, failure and cancellation alike, so approving never stays stuck
                // at true.
                approving = false
            }
        }
    }

    WorkSheet(
        confirmLabel = stringResource(R.string.keep_release_approve),
        dismissLabel = stringResource(R.string.keep_cancel),
        onDismiss = onClose,
        confirmBusytext = if (unlocked) {
            stringResource(
                if (approving) R.string.keep_release_approving else R.string.keep_release_approve
            )
        } else null,
        confirmEnabled = !approving && vault != null && item != null,
        onConfirm = ::approve,
        confirmOnValid = unlocked,
        body = {
            if (!unlocked) {
                // Locked: show the unlock gates instead of the request. The gates scroll on their
                // own, so inside the sheet's scrolling body they take a bounded height.
                Box(Modifier.height(LocalConfiguration.current.screenHeightDp.dp * 0.6f)) {
                    // The gates receive the session's own state, so unlocking there flips unlocked
                    // and triggers the resolve effect above.
                    KeepGates(access = access, state = session.state)
                }
                // Ends the body early, so the request rows, the duration menu and any errors are
                // hidden while locked.
                return@WorkSheet
            }

            ListSection(null, Modifier.padding(horizontal = 16.dp)) {
                WorkLabeledRow(stringResource(R.string.keep_release_agent), agentName)
                WorkDivider()
                // Shows request.item until resolution succeeds, and keeps showing it if resolution
                // failed.
                WorkLabeledRow(
                    stringResource(R.string.keep_release_item),
                    item?.name ?: request.item,
                )
                WorkDivider()
                WorkLabeledRow(
                    stringResource(R.string.keep_release_vault),
                    vault?.name ?: request.vault,
                )
                WorkDivider()
                // The requester's task and reason, shown as written.
                WorkLabeledRow(stringResource(R.string.keep_release_task), request.task)
                WorkDivider()
                // A missing reason is shown as an empty row rather than hiding the row.
                WorkLabeledRow(stringResource(R.string.keep_release_why), request.reason.orEmpty())
                // The asked-for row and its divider appear only when askedFor is non-null.
                if (askedFor != null) {
                    WorkDivider()
                    WorkLabeledRow(stringResource(R.string.keep_release_asked_for), askedFor)
                }
            }

            ListSection(null, Modifier.padding(horizontal = 16.dp)) {
                // The chosen duration is sent with the release request.
                Box {
                    // Tapping the row opens the menu. The surrounding Box anchors the DropdownMenu
                    // to this row.
                    WorkLabeledRow(
                        label = stringResource(R.string.keep_release_ends_in),
                        value = stringResource(duration.label),
                        onClick = { menuOpen = true },
                    )
                    // Dismissing by tapping outside only closes the menu and leaves duration
                    // unchanged.
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        containerColor = colors.elevated,
                    ) {
                        // One item for each KeepReleaseDuration entry, in declaration order.
                        // Choosing one sets duration and closes the menu.
                        for (option in KeepReleaseDuration.entries) {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(option.label),
                                        color = colors.primary,
                                        style = StarlingsType.body,
                                    )
                                },
                                onClick = {
                                    duration = option
                                    menuOpen = false
                                },
                                trailingIcon = if (option == duration) {
                                    {
                                        // Only the currently selected duration gets the check
                                        // mark. The icon has no content description.
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            tint = colors.accent,
                                        )
                                    }
                                } else null,
                            )
                        }
                    }
                }
            }

            val error = resolveError ?: approveError
            if (error != null) {
                // Uses wider horizontal padding than the list sections, so the error lines up
                // inside them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp),
                ) {
                    KeepErrorText(error)
                }
            }
        },
    )
}
