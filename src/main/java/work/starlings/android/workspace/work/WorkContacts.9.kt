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
import work.starlings.contracts.CrmContactsResponseFacets

// Small sort icon that opens a choice menu of contact filter groups (organization, country, partner,
// existing client, outreach status, language) and their values.
@Composable
private fun ContactFilterButton(
    filter: ContactFilter,
    facets: CrmContactsResponseFacets?,
    onChange: (ContactFilter) -> Unit,
    onPickOrganization: () -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    // Null means the menu is closed. Any other value picks which list is shown, and an unknown
    // value gives an empty list.
    var menu by remember { mutableStateOf<String?>(null) } // "root" / "country" / "outreach" / "language"
    val filterContacts = resources.getString(R.string.work_filter_contacts)
    val any = resources.getString(R.string.work_any)
    Box {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clickable(role = Role.Button) { menu = "root" }
                .clearAndSetSemantics {
                    contentDescription = filterContacts
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // The accent tint signals that some filter differs from the default.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Sort,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (filter.isDefault()) colors.secondary else colors.accent,
            )
        }
        // Countries are sorted by display name, ignoring case. Null facets give an empty list,
        // which hides the Country entry below.
        val countries = (facets?.countries ?: emptyList()).sortedBy { value ->
            ContactFilter.countryName(value).lowercase()
        }
        // Languages keep the order the facets give.
        val languages = facets?.languages ?: emptyList()
        val choices = when (menu) {
            "root" -> buildList {
                // The organization name is shown only when an id is set, so a leftover name
                // without an id reads as unselected.
                val selectedOrganization = filter.organizationName.takeIf {
                    filter.organizationId != null
                }
                add(
                    MenuChoice(
                        selectedOrganization
                            ?.let { resources.getString(R.string.work_organization_named, it) }
                            ?: resources.getString(R.string.work_field_organization),
                        selectedOrganization != null,
                    ) { onPickOrganization() },
                )
                // Country and Language entries appear only when facets offer values. Outreach is
                // always listed because its values come from the fixed ContactFilter.outreach
                // list.
                if (countries.isNotEmpty()) add(
                    MenuChoice(
                        resources.getString(R.string.work_country),
                        filter.country != null,
                    ) { menu = "country" },
                )
                add(
                    MenuChoice(
                        resources.getString(R.string.work_partner),
                        filter.partner,
                        header = true,
                    ) { onChange(filter.copy(partner = !filter.partner)) },
                )
                add(
                    MenuChoice(
                        resources.getString(R.string.work_existing_client),
                        filter.existingClient,
                    ) { onChange(filter.copy(existingClient = !filter.existingClient)) },
                )
                add(
                    MenuChoice(
                        resources.getString(R.string.work_signals_status),
                        filter.signalsOutreachStatus != null,
                        header = true,
                    ) { menu = "outreach" },
                )
                if (languages.isNotEmpty()) add(
                    MenuChoice(
                        resources.getString(R.string.work_language),
                        filter.preferredLanguage != null,
                    ) { menu = "language" },
                )
                // Reset appears only when something is set, and it replaces the whole filter with
                // ContactFilter().
                if (!filter.isDefault()) add(
                    MenuChoice(resources.getString(R.string.work_reset), header = true) {
                        onChange(ContactFilter())
                    },
                )
            }
            "country" -> buildList {
                // "Any" clears only this field. copy keeps every other filter setting.
                add(
                    MenuChoice(any, filter.country == null) {
                        onChange(filter.copy(country = null))
                    },
                )
                // Only the first value gets header = true, marking where the values start after
                // the "Any" row.
                countries.forEachIndexed { index, value ->
                    add(
                        MenuChoice(
                            ContactFilter.countryName(value),
                            filter.country == value,
                            header = index == 0,
                        ) { onChange(filter.copy(country = value)) },
                    )
                }
            }
            "language" -> buildList {
                add(
                    MenuChoice(any, filter.preferredLanguage == null) {
                        onChange(filter.copy(preferredLanguage = null))
                    },
                )
                languages.forEachIndexed { index, value ->
                    add(
                        MenuChoice(
                            ContactFilter.languageName(value),
                            filter.preferredLanguage == value,
                            header = index == 0,
                        ) { onChange(filter.copy(preferredLanguage = value)) },
                    )
                }
            }
            "outreach" -> buildList {
                add(
                    MenuChoice(any, filter.signalsOutreachStatus == null) {
                        onChange(filter.copy(signalsOutreachStatus = null))
                    },
                )
                ContactFilter.outreach.forEachIndexed { index, value ->
                    add(
                        MenuChoice(
                            outreachTitle(resources, value),
                            filter.signalsOutreachStatus == value,
                            header = index == 0,
                        ) { onChange(filter.copy(signalsOutreachStatus = value)) },
                    )
                }
            }
            else -> emptyList()
        }
        // Picking a submenu entry changes menu without setting it to null, so the menu stays open
        // with the new list. Only dismissing sets it back to null.
        ChoiceMenu(expanded = menu != null, onDismiss = { menu = null }, choices = choices)
    }
}
