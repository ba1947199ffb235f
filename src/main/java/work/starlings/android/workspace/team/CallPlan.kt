package work.starlings.android.workspace.team

/** What a call to the chat agent should do. */
public sealed interface CallPlan {
    public data class Join(val slug: String) : CallPlan
    public data class Ask(val slug: String) : CallPlan
    /**
     * This variant carries no slug, only the reason the call cannot be placed.
     */
    public data class Unavailable(val reason: CallRefusal) : CallPlan
}
