package work.starlings.android.workspace.team

/** Why a call cannot be placed. */
public enum class CallRefusal {
    SELF,
    AGENT,
    NO_ROOM,
    NOT_REACHABLE,
}
