package work.starlings.android.host

/** Which moderation controls exist. */
object Moderation {

    /** Mute, stop-share and remove need both the host role and a remote target. You cannot moderate yourself. */
    fun canModerate(isHost: Boolean, isLocal: Boolean): Boolean = isHost && !isLocal

    /** True when the identity has a screen-share tile. */
    fun isSharing(identity: String, tileKeys: Collection<String>): Boolean = "$identity:screen" in tileKeys
}
