/*
 * Builds the device-only settings screens in Compose: the appearance and channel-notification
 * sections, plus small caption helpers. Each section observes a value from DeviceSettings, draws
 * it in a ListSection row and sends user changes back through a DeviceSettings setter, so the
 * controls redraw when the stored value changes. SectionNote and SectionFooter share the secondary
 * colour and footnote style; only the footer adds padding, and SectionWithFooter places that
 * footer below any content.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import work.starlings.android.AppearanceMode
import work.starlings.android.DeviceSettings
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.SegmentedChoice
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType

/**
 * Appearance settings kept on this phone: the appearance mode, the home grid texture, and a note
 * that they apply to this phone only.
 */
@Composable
fun AppearanceSection() {
    // collectAsState turns each observed setting into Compose state, so a new value recomposes
    // this section.
    val appearance by DeviceSettings.appearance.collectAsState()
    val homeTexture by DeviceSettings.homeTexture.collectAsState()

    // Labels follow the enum order, so a segment's index is the mode's position in the entries.
    val labels = AppearanceMode.entries.map { stringResource(appearanceLabel(it)) }
    // The lambda is remembered, so the same instance is reused across recompositions. Index i maps
    // back to entries[i], the same mode whose label sits at labels[i].
    val onSelect: (Int) -> Unit = remember(AppearanceMode.entries) {
        { index -> DeviceSettings.setAppearance(AppearanceMode.entries[index]) }
    }
    val onHomeTexture: (Boolean) -> Unit = remember(DeviceSettings) {
        { checked -> DeviceSettings.setHomeTexture(checked) }
    }

    ListSection(title = stringResource(R.string.appearance_section)) {
        ListRow {
            SegmentedChoice(
                options = labels,
                selected = AppearanceMode.entries.indexOf(appearance),
                onSelect = onSelect,
            )
            StarlingsToggle(
                label = stringResource(R.string.appearance_grid_texture),
                checked = homeTexture,
                onCheckedChange = onHomeTexture,
            )
            SectionNote(stringResource(R.string.appearance_this_phone_only))
        }
    }
}

/**
 * The when has no else branch, so adding a mode stops compiling until it has a label here.
 */
private fun appearanceLabel(mode: AppearanceMode): Int = when (mode) {
    AppearanceMode.AUTO -> R.string.appearance_auto
    AppearanceMode.LIGHT -> R.string.appearance_light
    AppearanceMode.DARK -> R.string.appearance_dark
}

/** Whether every channel message notifies on this phone. */
@Composable
fun ChannelsSection() {
    val allChannelMessages by DeviceSettings.allChannelMessages.collectAsState()

    ListSection(title = stringResource(R.string.notifications_channels)) {
        ListRow {
            StarlingsToggle(
                label = stringResource(R.string.notifications_every_channel_message),
                checked = allChannelMessages,
                onCheckedChange = DeviceSettings::setAllChannelMessages,
            )
            SectionNote(stringResource(R.string.notifications_channel_footer))
        }
    }
}

/**
 * A caption with no padding, for use inside a row, unlike the inset SectionFooter.
 */
@Composable
fun SectionNote(text: String) {
    Text(text = text, color = Starlings.colors.secondary, style = StarlingsType.footnote)
}

/** A footnote-styled caption shown below a section, inset from the edges. */
@Composable
fun SectionFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.footnote,
    )
}

/** Stacks [content] above a [SectionFooter]. */
@Composable
fun SectionWithFooter(
    footer: String,
    content: @Composable () -> Unit,
) {
    Column {
        // The content comes first, so the footer always sits below it.
        content()
        SectionFooter(footer)
    }
}
