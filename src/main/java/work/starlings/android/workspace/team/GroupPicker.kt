/*
 * Shows a modal bottom sheet where the user picks people from `candidates` for a new group. The
 * picks are kept as a set of email strings in remembered state. The header has a close control
 * that calls `onDismiss` and an Open control that only works once at least two people are picked.
 * Open passes the picked candidates, in list order, to `onChoose`. Below the header, a single lazy
 * item draws every candidate as a toggle row, and unpicked rows are dimmed and disabled once
 * `maximum` picks exist.
 */
package work.starlings.android.workspace.team

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.PeerWire

/**
 * Bottom sheet for choosing up to [maximum] of the [candidates] for a new group.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupPicker(
    candidates: List<PeerWire>,
    maximum: Int,
    onDismiss: () -> Unit,
    onChoose: (List<PeerWire>) -> Unit,
) {
    // Picks are keyed by email, so candidates that share an email toggle together and are all
    // passed to `onChoose`. The set starts empty each time the sheet enters composition.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    val colors = Starlings.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.canvas) {
        // Header: Close / "New group" / Open (disabled until ≥2 chosen).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // `stringResource` is composable, so the label is read here rather than inside the
            // non-composable semantics lambda below.
            val close = stringResource(R.string.close)
            // `clearAndSetSemantics` replaces the icon's semantics with one label and a button
            // role, so screen readers announce the close label even though the icon's description
            // is null.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(36.dp)
                    .background(colors.elevated, CircleShape)
                    .clickable(onClick = onDismiss)
                    .clearAndSetSemantics { contentDescription = close; role = Role.Button },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.primary,
                )
            }
            Text(
                stringResource(R.string.team_new_group),
                modifier = Modifier.align(Alignment.Center),
                color = colors.primary,
                style = StarlingsType.headline,
            )
            // The threshold of two is fixed and does not depend on `maximum`.
            val canOpen = selected.size >= 2
            val openLabel = stringResource(R.string.team_open)
            // Modifier order matters here: alpha sits before background, so the dimming covers the
            // pill too. Clickable sits before padding, so the whole padded pill is the tap target.
            Text(
                openLabel,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .alpha(if (canOpen) 1f else 0.45f)
                    .background(colors.accent, CircleShape)
                    .clickable(
                        enabled = canOpen,
                        role = Role.Button,
                        onClick = { onChoose(candidates.filter { it.email in selected }) },
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.accentInk,
                style = StarlingsType.headline
            )
        }

        // One row per candidate, toggled into `selected`.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            // All rows live in this one item, so every candidate is composed at once rather than
            // lazily per row.
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.panel, RoundedCornerShape(StarlingsRadius.field))
                ) {
                    // With no candidates, this message shows, nothing can be picked, and Open
                    // stays disabled.
                    if (candidates.isEmpty()) {
                        Text(
                            stringResource(R.string.team_nobody_else),
                            modifier = Modifier.padding(16.dp),
                            color = colors.secondary,
                            style = StarlingsType.footnote
                        )
                    }
                    // A divider is drawn only before rows after the first, so n rows get n−1
                    // dividers.
                    candidates.forEachIndexed { index, wire ->
                        if (index > 0) HorizontalDivider(
                            modifier = Modifier.padding(start = 16.dp),
                            thickness = 1.dp,
                            color = colors.border
                        )
                        // Until the cap is reached, every row is enabled. For example, with
                        // `maximum` 3 and three picked, those three stay enabled so they can be
                        // unpicked, while the rest drop to 0.45 alpha and ignore taps.
                        val isSelected = wire.email in selected
                        // Disable unselected rows once the cap is reached.
                        val enabled = isSelected || selected.size < maximum
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .alpha(if (enabled) 1f else 0.45f)
                                .clickable(enabled = enabled) {
                                    // Set plus and minus return a new set, and assigning it to the
                                    // state triggers recomposition. That recomposition also
                                    // refreshes the captured `isSelected`.
                                    selected =
                                        if (isSelected) selected - wire.email else selected + wire.email
                                }
                                .semantics { this.selected = isSelected }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                wire.displayName,
                                modifier = Modifier.weight(1f),
                                color = colors.primary,
                                style = StarlingsType.body,
                            )
                            if (isSelected) Icon(
                                Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = colors.accent
                            )
                        }
                    }
                }
                // The footer sits in the same lazy item, just below the rounded panel, and shows
                // even when the list is empty.
                Text(
                    stringResource(R.string.team_group_footer),
                    modifier = Modifier.padding(start = 16.dp, top = 6.dp),
                    color = colors.secondary,
                    style = StarlingsType.footnote,
                )
            }
        }
    }
}
