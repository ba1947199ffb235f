package work.starlings.android

import android.Manifest

/**
 * The guest sign-in form's rules, free of Android so they can be tested with no
 * device.
 */
internal object GuestEntry {

    /**
     * A permissive email shape: something without whitespace or `@`, an `@`,
     * and a domain containing at least one dot.
     */
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    /** The name with surrounding whitespace removed. */
    fun normalizedName(name: String): String = name.trim()

    /** The email lowercased and with surrounding whitespace removed. */
    fun normalizedEmail(email: String): String = email.lowercase().trim()

    /**
     * Whether the name is non-blank and the email has a valid shape, without
     * any regard for a room.
     */
    fun isValid(name: String, email: String): Boolean {
        return normalizedName(name).isNotEmpty() && emailPattern.matches(normalizedEmail(email))
    }

    /**
     * Builds [room]'s canonical `/room/{slug}` URL on [origin], followed by
     * `/{token}` when the room has a booking token.
     */
    fun canonicalUrl(origin: String, room: RoomLink.Parsed): String {
        // Trailing slashes are dropped so only one separator comes before `room`: origin "x/",
        // slug "abc" and token "t1" give "x/room/abc/t1".
        val base = origin.trimEnd('/')
        val token = room.bookingToken?.let { "/$it" } ?: ""
        return "$base/room/${room.slug}$token"
    }

    /**
     * Reads what was pasted as a room: the slug when it parses as a room link,
     * otherwise the trimmed text itself. Blank input gives null.
     */
    fun pasted(raw: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        // A parsed link gives only its slug, so any booking token in it is dropped.
        RoomLink.parse(text)?.slug?.let { return it }
        return text
    }

    /**
     * After the runtime permission request: a switched-on microphone or camera whose permission
     * was denied is switched off and explained (the microphone first), and the guest joins only
     * when nothing was denied.
     */
    fun afterRuntimePermissions(
        session: CallSession,
        parsed: RoomLink.Parsed?,
        grants: Map<String, Boolean>,
        room: PublicRoom?,
        member: String?,
        micOn: Boolean,
        cameraOn: Boolean,
        name: String,
        email: String,
        permissionExplained: (Boolean) -> Unit,
        permissionPrompt: (Int?) -> Unit,
        cameraAllowed: (Boolean) -> Unit,
        remember: (String, String) -> Unit,
    ) {
        val deniedMic = micOn && grants[Manifest.permission.RECORD_AUDIO] != true
        val deniedCamera = cameraOn && grants[Manifest.permission.CAMERA] != true
        if (deniedMic) permissionExplained(false)
        if (deniedCamera) cameraAllowed(false)
        val prompt = if (deniedMic) R.string.permission_mic else if (deniedCamera) R.string.permission_camera else null
        permissionPrompt(prompt)
        if (prompt != null || parsed == null) return
        remember(normalizedName(name), normalizedEmail(email))
        session.join(parsed, normalizedName(name), normalizedEmail(email), micOn, cameraOn, room?.ownerName, member)
    }

    enum class Problem { NAME_MISSING, EMAIL_INVALID, ROOM_INVALID }

    sealed interface Outcome {
        /** Send this. Name and email are already normalised. */
        data class Ready(
            val name: String,
            val email: String,
            val room: RoomLink.Parsed,
        ) : Outcome

        /** Do not send; show [problem] by its field. */
        data class Invalid(val problem: Problem) : Outcome
    }

    /**
     * Checks the three fields together, in form order, returning the first
     * problem found.
     */
    fun check(name: String, email: String, room: String): Outcome {
        if (normalizedName(name).isEmpty()) return Outcome.Invalid(Problem.NAME_MISSING)
        // isValid checks the name again, but the step above has already passed it, so here only
        // the email can fail.
        if (!isValid(name, email)) return Outcome.Invalid(Problem.EMAIL_INVALID)
        val parsed = RoomLink.parse(room) ?: return Outcome.Invalid(Problem.ROOM_INVALID)
        // Ready always carries the normalised values, never the raw input.
        return Outcome.Ready(normalizedName(name), normalizedEmail(email), parsed)
    }
}
