package work.starlings.android.host

/**
 * A participant hosting can be handed to: their identity, display name and device label.
 */
data class HostTarget(val identity: String, val name: String, val device: String)
