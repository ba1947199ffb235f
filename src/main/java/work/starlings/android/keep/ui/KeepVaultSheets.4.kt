package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.keep.KeepVaultMember
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType

// Row of one member in the members sheet. A remove action is offered for every member except
// the signed-in user, as long as the vault keeps at least one other member.
@Composable
private fun KeepMembersSheetRow(
    member: KeepVaultMember,
    session: KeepSession,
    removing: Boolean,
    vault: KeepVaultDetail,
    palette: StarlingsPalette,
    onRemoveTarget: (KeepVaultMember?) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight takes the leftover width and pushes the remove button to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = member.name,
                style = StarlingsType.body,
                color = palette.primary,
            )
            Text(
                text = stringResource(
                    R.string.keep_member_line,
                    member.email,
                    member.grantedBy,
                ),
                style = StarlingsType.footnote,
                color = palette.secondary,
            )
        }
        // Members are matched to the signed-in user by email. With no session user, me?.email is
        // null, so no member is hidden by that check.
        if (member.email != session.me?.email && vault.members.size > 1) {
            // Keyed on member, so the same click lambda survives recompositions of this row. The
            // inner call reaches the parameter because a local is not in scope in its own
            // initializer.
            val onRemoveTarget = remember(member) {
                { onRemoveTarget(member) }
            }
            TextButton(
                onClick = onRemoveTarget,
                enabled = !removing,
            ) {
                Text(
                    text = stringResource(R.string.keep_remove),
                    color = palette.accent,
                )
            }
        }
    }
}
