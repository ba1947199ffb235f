package work.starlings.android.widgets

import kotlinx.coroutines.flow.MutableStateFlow

/** What a launcher shortcut or Quick Settings tile asks the app to do when it opens. */
enum class LaunchAction {
    ;

    companion object {
        /** A new quick note was asked for: Home opens, and its Quick Notes card opens the editor and clears this. */
        val pendingQuickNote = MutableStateFlow(false)
    }
}
