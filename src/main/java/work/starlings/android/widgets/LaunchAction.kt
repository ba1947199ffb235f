package work.starlings.android.widgets

import kotlinx.coroutines.flow.MutableStateFlow

/** What a launcher shortcut or Quick Settings tile asks the app to do when it opens. */
enum class LaunchAction(
    /** The value of the `work.starlings.android.extra.LAUNCH_ACTION` extra that asks for it. */
    val wire: String,
) {
    NEW_QUICK_NOTE("new_quick_note"),
    JOIN_NEXT_MEETING("join_next_meeting"),
    ;

    companion object {
        /** The action an extra names; null for none or one this app doesn't know. */
        fun from(wire: String?): LaunchAction? = entries.firstOrNull { it.wire == wire }

        /** A new quick note was asked for: Home opens, and its Quick Notes card opens the editor and clears this. */
        val pendingQuickNote = MutableStateFlow(false)
    }
}
