package work.starlings.android.workspace.home

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.api.PublicEvent
import work.starlings.android.ui.CompactMark
import work.starlings.android.ui.HomeCardLabel
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.homeRow

@Composable
private fun ColumnScope.eventsCardContent(
    list: List<PublicEvent>,
    shownCount: Int,
    palette: StarlingsPalette,
    context: Context,
    now: Long,
    onOpenUrl: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HomeCardLabel(stringResource(R.string.home_events))
        list.take(shownCount).forEach { event ->
            val schedule = HomeText.eventSchedule(context, event, now)
            // A blank signup URL counts as no link, so the row gets no click handler, no button
            // role and no accessibility action.
            val url = event.signupUrl?.takeUnless(String::isEmpty)
            val openLabel = stringResource(R.string.home_opens_event_page)
            val onClick = remember(url, onOpenUrl) {
                {
                    // The trailing Unit makes the lambda return Unit instead of the nullable
                    // result of let.
                    url?.let(onOpenUrl)
                    Unit
                }
            }
            val rowModifier = Modifier
                .homeRowClickable(url != null, onClick)
                .clearAndSetSemantics {
                    // Empty parts are dropped so a missing schedule leaves no trailing comma, e.g.
                    // "Meetup" rather than "Meetup, ".
                    contentDescription = listOf(event.title, schedule)
                        .filter(String::isNotEmpty)
                        .joinToString(", ")
                    url?.let {
                        role = Role.Button
                        onClick(openLabel) {
                            onOpenUrl(it)
                            true
                        }
                    }
                }

            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CompactMark(
                    icon = Icons.Outlined.Campaign,
                    entering = true,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        text = event.title,
                        style = StarlingsType.headline,
                        color = palette.primary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (schedule.isNotEmpty()) {
                        Text(
                            text = schedule,
                            style = StarlingsType.caption,
                            color = palette.secondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // For example, 5 events with shownCount 3 show three rows and then "and 2 more". take
        // rejects a negative shownCount.
        if (list.size > shownCount) {
            Text(
                text = stringResource(R.string.home_and_more, list.size - shownCount),
                style = StarlingsType.caption,
                color = palette.secondary,
            )
        }
    }
}

/**
 * Without a link the row is not clickable, but it still gets the home-row styling.
 */
@Composable
private fun Modifier.homeRowClickable(
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier = homeRow(if (enabled) clickable(onClick = onClick) else this, Starlings.colors.elevated)
