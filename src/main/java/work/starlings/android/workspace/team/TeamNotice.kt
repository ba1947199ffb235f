package work.starlings.android.workspace.team

/** Feedback shown for an action taken on a team row. */
internal sealed interface TeamNotice {
    data class Waved(val name: String) : TeamNotice

    data class Refused(val reason: CallRefusal, val name: String) : TeamNotice

    data class Failed(val message: String) : TeamNotice
}
