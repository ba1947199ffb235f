/*
 * Renders a full-height bottom sheet where the user turns home modules on or off, reorders them,
 * and picks how many following rows the agenda shows, from none to four. The sheet keeps no
 * settings of its own: each change is sent out at once, as a whole new layout list to save or as a
 * count to setFollowingRows, and the caller passes the updated values back in. The module rows
 * come from HomeLayout.offered, but every edit is built from the full layout. Controls are
 * disabled while saving, and the agenda picker stays dimmed and inert until followingLoaded is
 * true.
 */
package work.starlings.android.workspace.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import work.starlings.android.HomeLayout
import work.starlings.android.HomeModuleSetting
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SheetHeader
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType

/**
 * Shows the sheet for the given layout; dismiss is wired both to the sheet's own dismiss request
 * and to the header's done action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeSettingsSheet(
    layout: List<HomeModuleSetting>,
    workModules: List<String>?,
    saving: Boolean,
    error: String?,
    followingRows: Int,
    followingLoaded: Boolean,
    save: (List<HomeModuleSetting>) -> Unit,
    setFollowingRows: (Int) -> Unit,
    dismiss: () -> Unit
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    // Recomputed on every recomposition from layout and workModules; the toggle and move handlers
    // below still work on layout, so any entry that offered leaves out goes back to save
    // unchanged.
    val offered = HomeLayout.offered(layout, workModules)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.canvas
    ) {
        Column(Modifier.navigationBarsPadding()) {
            SheetHeader(
                stringResource(R.string.home_settings),
                stringResource(R.string.home_done),
                dismiss
            )
Column(
    Modifier
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp)
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
ListSection(stringResource(R.string.home_modules)) {
        offered.forEachIndexed { index, setting ->
            val definition = HomeLayout.definition(setting.id)
            val title = stringResource(HomeModuleText.title(setting.id))
            // Every row except the last gets a divider; with three offered modules, indices 0 and
            // 1 are divided and index 2 is not.
            ListRow(divided = index < offered.lastIndex) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        // The toggle is locked for modules whose definition has canHide false, and
                        // for every module while a save is in progress.
                        StarlingsToggle(
                            title = title,
                            checked = setting.enabled,
                            onCheckedChange = { checked ->
                                save(layout.map {
                                    if (it.id == setting.id) it.copy(enabled = checked) else it
                                })
                            },
                            enabled = definition.canHide && !saving
                        )
                        Text(
                            stringResource(HomeModuleText.detail(setting.id)),
                            color = colors.secondary,
                            style = StarlingsType.footnote
                        )
                    }
                    // The "recent" module gets no move buttons, so its position cannot be changed
                    // from this sheet.
                    if (setting.id != "recent") {
                        // Both moves are computed in advance only to decide whether each button is
                        // enabled: if moving returns a list equal to layout, for example moving
                        // the first module up, nothing would change and the button is disabled.
                        val movedUp = HomeLayout.move(layout, setting.id, true, workModules)
                        val movedDown = HomeLayout.move(layout, setting.id, false, workModules)
                        MoveButton(
                            Icons.Filled.KeyboardArrowUp,
                            context.getString(R.string.home_move_up, title),
                            movedUp != layout && !saving
                        ) {
                            save(HomeLayout.move(layout, setting.id, true, workModules))
                        }
                        MoveButton(
                            Icons.Filled.KeyboardArrowDown,
                            context.getString(R.string.home_move_down, title),
                            movedDown != layout && !saving
                        ) {
                            save(HomeLayout.move(layout, setting.id, false, workModules))
                        }
                    }
                }
            }
        }
}
        Footer(stringResource(R.string.home_modules_footer))
        Footer(stringResource(R.string.home_room_footer))
        // A non-null error is shown in the danger colour below the two module footers.
        error?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = colors.danger,
                style = StarlingsType.footnote
            )
        }
    }
    // Until following data has loaded, the whole agenda section is drawn at 45% opacity, and its
    // choices ignore taps and expose no click action.
    Column(
        Modifier.alpha(if (followingLoaded) 1f else 0.45f),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
ListSection(stringResource(R.string.home_module_agenda)) {
    ListRow {
        Text(stringResource(R.string.home_following), color = colors.primary, style = StarlingsType.body)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Builds five choices for the counts 0 to 4; 0 uses the "none" string, and the others use
        // the plural resource with the count as both quantity and argument.
        repeat(5) { rows ->
            val label = if (rows == 0) stringResource(R.string.home_following_none)
            else pluralStringResource(R.plurals.home_following_count, rows, rows)
            val selected = rows == followingRows
            // The box shows only the digit, but its accessibility description is the full label,
            // so a screen reader announces the counted phrase rather than a bare number.
            Box(
                Modifier
                    .weight(1f)
                    .clickable(
                        enabled = followingLoaded,
                        role = Role.RadioButton
                    ) { setFollowingRows(rows) }
                    .clearAndSetSemantics {
                        contentDescription = label
                        role = Role.RadioButton
                        this.selected = selected
                        // The accessibility click is added only once loaded, matching the enabled
                        // flag on clickable; returning true reports the action as handled.
                        if (followingLoaded) onClick { setFollowingRows(rows); true }
                    }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (rows == 0) label else rows.toString(),
                    color = if (selected) colors.accent else colors.secondary,
                    style = StarlingsType.subheadline
                )
            }
        }
    }
}
        Footer(stringResource(R.string.home_following_footer))
    }
}
        }
    }
}

/**
 * Square 36 dp arrow button that fades to 30% opacity when disabled and then also drops both its
 * touch and accessibility click actions.
 */
@Composable
private fun MoveButton(icon: ImageVector, label: String, enabled: Boolean, action: () -> Unit) {
    val colors = Starlings.colors
    Box(
        Modifier
            .size(36.dp)
            .alpha(if (enabled) 1f else 0.3f)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = action
            )
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
                if (enabled) onClick {
                    action()
                    true
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon has no description of its own because the surrounding box's semantics already
        // carry the label.
        Icon(icon, null, tint = colors.primary)
    }
}

/**
 * Secondary-coloured footnote text, indented to line up with the error message.
 */
@Composable
private fun Footer(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.footnote
    )
}
