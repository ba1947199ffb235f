/*
 * Shows a modal bottom sheet about one peer, built from label/value fact rows. PeerAboutSheet
 * looks up the peer in the store's roster by email, ignoring case, and falls back to the passed
 * wire if there is no match. It then lays out identity, role and pronouns, followed by either the
 * agent sections or a contact section with presence, last seen, devices and local time. For other
 * people it adds schedule, between-us and shared-work sections, which receive the navigator and
 * onDismiss so they can close the sheet when they navigate. Labeled is the shared row that every
 * fact uses.
 */
package work.starlings.android.workspace.team

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.contracts.PeerWire

/**
 * About sheet for a peer. The peer's face and name open it; every fact
 * carries a quiet label so nothing reads as a mystery.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeerAboutSheet(
    wire: PeerWire,
    store: TeamStore,
    onDismiss: () -> Unit,
) {
    val colors = Starlings.colors
    // Live reads from the roster, so the face/presence here stay in lockstep
    // with the rows the pane shows behind this sheet.
    val current = store.roster.peers.firstOrNull { it.email.equals(wire.email, ignoreCase = true) } ?: wire
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping at a
    // half-height state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The details are built from the resolved roster peer rather than the raw wire, and for every
    // peer, although only the non-self human branch reads them.
    val detail = rememberPeerDetails(store, current)
    val nav = LocalWorkspaceNavigator.current

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.canvas,
    ) {
        SheetHeader(
            title = stringResource(R.string.team_about),
            trailingLabel = stringResource(R.string.team_done),
            onDismiss = onDismiss,
        )

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ListSection(header = null) {
                ListRow {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PeerFace(peer = current, dot = current.dot())
                        // Merging descendants makes accessibility services read the name and email
                        // as one element.
                        Column(modifier = Modifier.semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(current.displayName, color = colors.primary, style = StarlingsType.headline)
                            Text(current.email, color = colors.secondary, style = StarlingsType.footnote)
                        }
                    }
                }
                // A null or blank title or pronoun hides its row entirely, and kept values are
                // trimmed before display.
                current.title?.takeIf { it.isNotBlank() }?.let { Labeled(stringResource(R.string.team_role), it.trim()) }
                current.pronouns?.takeIf { it.isNotBlank() }?.let { Labeled(stringResource(R.string.team_pronouns), it.trim()) }
            }

            if (current.isAgent) {
                AgentAboutSections(current)
            } else {
                ListSection(header = stringResource(R.string.team_reaching_them)) {
                    val presence =
                        if (current.invisible) {
                            stringResource(R.string.team_appear_offline)
                        } else {
                            displayLabel(current.displayState)
                        }
                    val lastSeen =
                        if (current.presence == PeerStatus.OFFLINE && current.lastSeenAt > 0) {
                            val now = System.currentTimeMillis()
                            DateUtils.getRelativeTimeSpanString(
                                current.lastSeenAt.coerceAtMost(now),
                                now,
                                DateUtils.MINUTE_IN_MILLIS,
                            ).toString()
                        } else {
                            null
                        }
                    // When a last-seen string exists, presence and that string are combined
                    // through team_status_last_seen; otherwise presence is shown alone.
                    Labeled(
                        stringResource(R.string.team_status),
                        lastSeen?.let { stringResource(R.string.team_status_last_seen, presence, it) } ?: presence,
                    )
                    // An empty devicesLine result hides the devices row.
                    devicesLine(current.devices).takeIf { it.isNotEmpty() }
                        ?.let { Labeled(stringResource(R.string.team_devices), it) }
                    // With no zone there is no local-time row, because the clock cannot be
                    // formatted.
                    current.zone?.let { zone ->
                        val now = Instant.now()
                        val clock = clock(now.toEpochMilli(), zone)
                        // isWithinWorkingHours returns a nullable result, and only an explicit
                        // false appends the outside-hours note. Null, meaning unknown, adds
                        // nothing, and neither does true.
                        val note = if (current.isWithinWorkingHours(now) == false) stringResource(R.string.team_outside_hours) else ""
                        Labeled(
                            stringResource(R.string.team_local_time),
                            stringResource(R.string.team_their_time, clock) + note,
                        )
                    }
                }

                // The sections about schedule and shared history are skipped on the user's own
                // profile.
                if (!current.isSelf) {
                    TodayScheduleSection(current, detail)
                    BetweenUsSection(current, detail, navigator = nav, onLeave = onDismiss)
                    SharedWorkSection(detail, navigator = nav, onLeave = onDismiss)
                }
            }
        }
    }
}

/** A labeled fact row; an optional [onClick] makes it a one-tap door. */
@Composable
fun Labeled(
    label: String,
    value: String,
    divider: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Used for every fact on the sheet and accepted by other callers through divider and onClick.
    val colors = Starlings.colors
    // Only when onClick is given does the row become clickable, with the Button role announced to
    // accessibility services; otherwise the plain Modifier keeps it inert.
    ListRow(
        modifier =
            if (onClick != null) {
                Modifier.clickable(role = Role.Button, onClick = onClick)
            } else {
                Modifier
            },
        divider = divider,
    ) {
        // The merged semantics read label and value together as one accessible element.
        Row(
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the label all leftover width, so the value keeps its natural width
            // at the trailing edge. Top alignment keeps both texts starting on the same line when
            // either wraps.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = colors.primary,
                style = StarlingsType.body.copy(fontWeight = FontWeight.Normal),
            )
            Text(value, color = colors.secondary, style = StarlingsType.body)
        }
    }
}
