package work.starlings.android.workspace.settings

import androidx.compose.runtime.MutableState

/** Forwards to the settings sheet's back with the captured states. */
private class SettingsSheetBackFirst(
    private val pane: CalendarPane?,
    private val split: Boolean,
    private val paneIdState: MutableState<String?>,
    private val pageIdState: MutableState<String?>,
) : () -> Unit {
    /**
     * The id states are passed as holders, so settingsSheetBack can update them directly.
     */
    override fun invoke() {
        back(pane, split, paneIdState, pageIdState)
    }
}
