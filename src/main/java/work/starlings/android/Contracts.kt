package work.starlings.android

/**
 * Shared wire contracts: origins, topics, attribute names and limits.
 * Origins and domains come from [Deployment] so there is one edit point. */
object Contracts {
    /** Served meeting origin. */
    const val PUBLIC_WEB_ORIGIN = Deployment.SERVED_WEB_ORIGIN
    /**
     * Both constants take Deployment.SERVED_WEB_ORIGIN, so they always hold the same value.
     */
    const val SERVED_WEB_ORIGIN = Deployment.SERVED_WEB_ORIGIN

    /** Workspace host suffix. */
    const val WORKSPACE_HOST_SUFFIX = Deployment.WORKSPACE_HOST_SUFFIX

    /** Native link scheme and its legacy predecessor. */
    const val NATIVE_LINK_SCHEME = "starlings"
    const val LEGACY_NATIVE_LINK_SCHEME = "meet"

    /** Participant attribute names. */
    const val HAND_ATTRIBUTE = "hand"
    const val HOST_ATTRIBUTE = "host"

    /** Live caption topic. */
    const val CAPTION_TOPIC = "captions.v1"

    /** Bound on the in-memory transcript history. */
    const val LIVE_TRANSCRIPT_HISTORY_LINES = 500

    /** Chat topic and its legacy form. */
    const val CHAT_TOPIC = "lk.chat"
    const val LEGACY_CHAT_TOPIC = "lk-chat-topic"

    /** Host-control topic. */
    const val HOST_TOPIC = "host.v1"

    /** Moderation topic. */
    const val MODERATION_TOPIC = "moderation.v1"

    /** Reaction topic — separate from the chat topic. */
    const val REACTION_TOPIC = "reactions.v1"

    /** Chat-reaction topic — reactions attached to a chat message. */
    const val CHAT_REACTION_TOPIC = "chat-reactions.v1"

    /** Chat-reaction limits: minimum interval between reactions and the
     * per-message cap. */
    const val CHAT_REACTION_MIN_INTERVAL_MS = 120L
    const val CHAT_REACTION_MAX_PER_MESSAGE = 4

    /** Payload limits and raised-hand staleness: 8000-byte chat message;
     * 256 KiB workspace mark; one-hour raised-hand freshness. */
    const val CHAT_MAX_BYTES = 8_000
    /**
     * 256 * 1024 = 262,144 bytes.
     */
    const val WORKSPACE_MARK_MAX_BYTES = 256 * 1024
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    const val HAND_STALE_AFTER_MS = 60 * 60 * 1000L

    /** Identity domains whose members may publish captions. */
    val identityDomains: List<String> = Deployment.IDENTITY_DOMAINS

    /** Is this identity a trusted caption publisher? The identity is trimmed
     * and lowercased; `guest:` identities never are. Otherwise it must be
     * `local@domain` with a non-empty local part holding no `@` or space,
     * and a domain from [identityDomains]. */
    fun acceptsCaptionPublisher(identity: String?): Boolean {
        if (identity == null) return false
        // Trimming and lowercasing come before the guest check, so " Guest:x" is also rejected.
        val value = identity.trim().lowercase()
        if (value.startsWith("guest:")) return false
        val at = value.lastIndexOf('@'); if (at <= 0) return false
        val local = value.substring(0, at)
        if (local.contains('@') || local.contains(' ')) return false
        // The domain must match a list entry exactly, so a subdomain such as "x.org.example" does
        // not qualify.
        return identityDomains.contains(value.substring(at + 1))
    }

    /** Raised-hand time: the attribute stores epoch-ms as a string and must
     * decode to a positive number, otherwise null. */
    fun handRaisedAt(value: String?): Long? = value?.toLongOrNull()?.takeIf { it > 0 }
}
