package work.starlings.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsType

// Entry to a room: the meeting link, and the visitor's name and email unless
// [internalName] is already known, in which case it is shown instead.
@Composable
private fun RoomEntry(
    link: String,
    onLink: (String) -> Unit,
    name: String,
    onName: (String) -> Unit,
    email: String,
    onEmail: (String) -> Unit,
    ownerName: String?,
    missingSlug: String?,
    ready: Boolean,
    account: OwnerAccount?,
    internalName: String? = null,
    invite: BookingInvite.Card? = null,
    inviteLoading: Boolean = false,
    presence: @Composable () -> Unit = {},
    onContinue: () -> Unit,
) {
    val c = Starlings.colors

    // The scroll comes before the padding, so the padding scrolls with the content. This keeps the
    // button reachable on short screens or with the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(StarlingsSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.section),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.titleGap)) {
            Text(
                stringResource(R.string.join_room_title),
                color = c.primary,
                style = StarlingsType.largeTitle,
            )
            // A known owner names the room in the hint; with a null [ownerName] the generic join
            // hint is shown instead.
            Text(
                ownerName?.let { stringResource(R.string.entry_owner_room, it) }
                    ?: stringResource(R.string.join_room_hint),
                color = c.secondary,
                style = StarlingsType.body,
            )
            // Optional slot under the hint; the default adds nothing.
            presence()
        }

        Column(verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.fields)) {
            StarlingsField(
                link,
                onLink,
                label = stringResource(R.string.join_room_field),
                placeholder = stringResource(R.string.entry_link),
                keyboardType = KeyboardType.Uri,
            )
            // Haptic feedback when a missing room is reported.
            HapticWhenSet(Haptic.ERROR, missingSlug)
            // The error line shows only while [missingSlug] is non-null; clearing it removes the
            // message.
            if (missingSlug != null) {
                Text(
                    stringResource(R.string.entry_no_room, missingSlug),
                    color = c.danger,
                    style = StarlingsType.subheadline,
                )
            }
            if (internalName != null) {
                // Already signed in: the name is known, so no name or email fields.
                StarlingsCard {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the text beside it already
                        // says who is signed in.
                        Icon(
                            Icons.Filled.HowToReg,
                            null,
                            Modifier.size(20.dp),
                            tint = c.secondary,
                        )
                        Text(
                            stringResource(R.string.signed_in_as, internalName),
                            color = c.secondary,
                            style = StarlingsType.body,
                        )
                    }
                }
            } else {
            // Name and email are edited only when no [internalName] is known. Their values and
            // callbacks are still passed in either way, so the caller decides whether to ignore
            // them once signed in.
            StarlingsField(
                name,
                onName,
                label = stringResource(R.string.join_name_field),
                placeholder = stringResource(R.string.entry_name),
                capitalization = KeyboardCapitalization.Words,
            )
            StarlingsField(
                email,
                onEmail,
                label = stringResource(R.string.join_email_field),
                placeholder = stringResource(R.string.entry_email),
                keyboardType = KeyboardType.Email,
            )
            }
        }

        // Context of a booking invite, if any.
        InviteContext(invite, inviteLoading)

        // Enabled only when the caller says [ready]; this screen never checks the link, name or
        // email itself, so every rule for continuing lives with the caller.
        FilledButton(
            stringResource(R.string.join_continue),
            onClick = onContinue,
            enabled = ready,
            trailingIcon = Icons.AutoMirrored.Filled.ArrowForward,
        )

        AccountRow(account)
    }
}
