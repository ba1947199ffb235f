package work.starlings.android.workspace.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.contracts.CrmSubjectsResponseFacets

/** Icon button with a multi-level menu for the organization filter. */
@Composable
fun OrganizationFilterButton(
    filter: OrganizationFilter,
    facets: CrmSubjectsResponseFacets?,
    onChange: (OrganizationFilter) -> Unit,
) {
    val resources = LocalContext.current.resources
    val bloomColors = Starlings.colors
    // Null means the menu is closed; "root", "industry" and "country" pick which level is listed,
    // so choosing Industry or Country swaps the list in place.
    var menuKind by remember { mutableStateOf<String?>(null) }
    val filterLabel = resources.getString(R.string.work_filter_organizations)
    val any = resources.getString(R.string.work_any)

    Box {
        // clearAndSetSemantics drops the icon's own semantics, so screen readers announce only
        // filterLabel as one button.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clickable(role = Role.Button) { menuKind = "root" }
                .clearAndSetSemantics {
                    contentDescription = filterLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Sort,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                // A default filter uses a quiet tone; an active filter switches to the accent color.
                tint = if (filter.isDefault()) bloomColors.secondary else bloomColors.accent,
            )
        }
        // Missing facets give empty lists, which hide the Industry and Country rows in the root
        // menu.
        val industries = facets?.industries ?: emptyList()
        val countries = facets?.countries ?: emptyList()
        val items = when (menuKind) {
            "root" -> buildList {
                add(MenuChoice(resources.getString(R.string.work_partner), filter.partner, onSelect = { onChange(filter.copy(partner = !filter.partner)) }))
                add(MenuChoice(resources.getString(R.string.work_agency), filter.agency, onSelect = { onChange(filter.copy(agency = !filter.agency)) }))
                add(MenuChoice(resources.getString(R.string.work_existing_client), filter.existingClient, onSelect = { onChange(filter.copy(existingClient = !filter.existingClient)) }))
                if (industries.isNotEmpty()) add(MenuChoice(resources.getString(R.string.work_industry), filter.industry != null, clusterStart = true, onSelect = { menuKind = "industry" }))
                // Country opens a new cluster only when there is no Industry row, so the two
                // submenu rows stay grouped together.
                if (countries.isNotEmpty()) add(MenuChoice(resources.getString(R.string.work_country), filter.country != null, clusterStart = industries.isEmpty(), onSelect = { menuKind = "country" }))
                // Reset appears only once some field differs from the default, and sits in its own
                // cluster.
                if (!filter.isDefault()) add(MenuChoice(resources.getString(R.string.work_reset), clusterStart = true, onSelect = { onChange(OrganizationFilter()) }))
            }
            "industry" -> listOf(MenuChoice(any, filter.industry == null, onSelect = { onChange(filter.copy(industry = null)) })) +
                industries.mapIndexed { i, value -> MenuChoice(value, filter.industry == value, clusterStart = i == 0, onSelect = { onChange(filter.copy(industry = value)) }) }
            "country" -> listOf(MenuChoice(any, filter.country == null, onSelect = { onChange(filter.copy(country = null)) })) +
                countries.mapIndexed { i, value -> MenuChoice(value, filter.country == value, clusterStart = i == 0, onSelect = { onChange(filter.copy(country = value)) }) }
            else -> emptyList()
        }
        // Dismissing clears menuKind, so the next open starts again at the root level.
        ChoiceMenu(menuKind != null, { menuKind = null }, items)
    }
}
