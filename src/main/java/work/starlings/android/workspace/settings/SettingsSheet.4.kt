/*
 * Draws the settings index as grouped lists of tappable rows, one row per page, and adds a small
 * footnote helper. `Index` takes the open page and an `onOpen` callback; a normal tap and an
 * accessibility click both lead to that same callback. Each row highlights itself when it matches
 * `current`, and the workspaces section follows after all groups.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider

/**
 * Rows come from `SettingsPages.groups(languageAvailable)`, one `ListSection` per group, and each
 * row passes its own page to `onOpen`; when `current` is null no row is highlighted or marked
 * selected.
 */
@Composable
private fun Index(current: SettingsPages.Page? = null, onOpen: (SettingsPages.Page) -> Unit) {
    val colors = Starlings.colors
    SettingsPages.groups(languageAvailable).forEach { (group, pages) ->
        ListSection(title = stringResource(groupTitle(group))) {
            pages.forEachIndexed { index, page ->
                val name = stringResource(page.title())
                // The spoken hint is `R.string.settings_opens` formatted with the page name, and
                // it is reused as the label of the accessibility click action.
                val action = stringResource(R.string.settings_opens, name)
                // True only for the row equal to `current`; a null `current` leaves every row
                // false.
                val selected = page == current
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (selected) Modifier.background(colors.selected) else Modifier)
                        .clickable(role = Role.Button) { onOpen(page) }
                        // Announce the row as one button; selection state only when a page is open
                        .clearAndSetSemantics {
                            // `clearAndSetSemantics` drops the child text and icons from
                            // accessibility, so this description must carry the page name itself.
                            contentDescription = "$name. $action"
                            role = Role.Button
                            if (current != null) this.selected = selected
                            // Returns true to report the action as handled, calling the same
                            // `onOpen(page)` as the visual click so both paths behave alike.
                            onClick(action = {
                                onOpen(page)
                                true
                            })
                        }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icons have null descriptions because the row's merged description
                    // already names the page.
                    Icon(
                        imageVector = page.icon(),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.accent,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 makes the name take the free width, pushing the chevron to the
                    // row's end.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        style = StarlingsType.body,
                        color = colors.primary,
                    )
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.secondary,
                    )
                }
                // Dividers go only between rows, so a group of three pages gets two and a single
                // page gets none.
                if (index < pages.lastIndex) WorkDivider()
            }
        }
    }
    // Placed after every group, outside any `ListSection`.
    WorkspacesSection()
}

/**
 * Secondary-coloured footnote text whose 16dp side padding matches the rows' inset.
 */
@Composable
private fun Footer(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        style = StarlingsType.footnote,
        color = Starlings.colors.secondary,
    )
}
