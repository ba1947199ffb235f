package work.starlings.android.host

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.GuestPresenceRow
import work.starlings.contracts.PeerWire

/**
 * A row for someone present on the join page: their name (or a generic guest label), their city when
 * known, and a note that they are on the join page.
 */
@Composable
private fun LurkerRow(
    row: GuestPresenceRow,
    selected: Boolean
) {
    val colors = Starlings.colors
    // A name that trims to empty, such as "  ", counts as missing and shows the generic guest
    // label.
    val name  = row.name?.trim()?.takeIf { lurker -> lurker.isNotEmpty() } ?: stringResource(R.string.host_guest)
    // A blank city becomes null, so no empty caption line is drawn.
    val city  = row.city?.trim()?.takeIf { lurker -> lurker.isNotEmpty() }
    // Merging descendants makes accessibility services read the name, city and join-page note as
    // one item instead of three separate texts.
    ListRow(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        selected  = selected
    ) {
        Text(text = name, color = colors.primary, style = StarlingsType.headline)
        if (city != null) Text(text = city, color = colors.secondary, style = StarlingsType.caption)

        Text(
            text  = stringResource(R.string.host_on_join_page),
            color = colors.secondary,
            style = StarlingsType.caption2
        )
    }
}

/**
 * How a person is named: their trimmed display name when they have one, otherwise their email.
 */
private fun displayName(person: PeerWire): String = person.name?.trim()?.takeIf { it.isNotEmpty() } ?: person.email
