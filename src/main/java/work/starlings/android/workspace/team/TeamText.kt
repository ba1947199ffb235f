package work.starlings.android.workspace.team

import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.min
import work.starlings.android.PresenceLabels
import work.starlings.android.R
import work.starlings.android.Reactions
import work.starlings.android.ui.PresenceDot
import work.starlings.android.workspace.work.LocalKindNames
import work.starlings.android.workspace.work.SubjectKindNames
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.PeerIntent
import work.starlings.contracts.PeerWire

/** The short label for a [PeerStatus]. */
@Composable
internal fun presenceLabel(status: PeerStatus): String = stringResource(
    when (status) {
        // This when has no else branch, so adding a PeerStatus value fails to compile until it
        // gets a label here.
        PeerStatus.DND -> R.string.presence_dnd
        PeerStatus.IN_MEETING -> R.string.presence_in_meeting
        PeerStatus.BUSY -> R.string.presence_busy
        PeerStatus.AVAILABLE -> R.string.presence_available
        PeerStatus.ACTIVE -> R.string.presence_active
        PeerStatus.OFFLINE -> R.string.presence_offline
    }
)

/**
 * A bare self-declared [PeerIntent] word. AVAILABLE and FOCUSED are localized
 * here; every other intent comes from [PresenceLabels].
 */
@Composable
internal fun intentLabel(intent: PeerIntent): String = when (intent) {
    PeerIntent.AVAILABLE -> stringResource(R.string.presence_available)
    PeerIntent.FOCUSED -> stringResource(R.string.presence_focused)
    else -> PresenceLabels.intentLabel(intent.value)
}

/** The visible word for a [PeerDisplay]: its status label or its intent label. */
@Composable
internal fun displayLabel(display: PeerDisplay): String = when (display) {
    is PeerDisplay.Status -> presenceLabel(display.status)
    is PeerDisplay.Intent -> intentLabel(display.intent)
}

/**
 * The status-sheet label a [PeerStatusOption] wears. UNAVAILABLE reads with the
 * DND string.
 */
@Composable
internal fun statusOptionLabel(option: PeerStatusOption): String = when (option) {
    // This is exhaustive over PeerStatusOption, so a new option must be given a label here.
    PeerStatusOption.AVAILABLE -> stringResource(R.string.presence_available)
    PeerStatusOption.FOCUSED -> stringResource(R.string.presence_focused)
    PeerStatusOption.UNAVAILABLE -> stringResource(R.string.presence_dnd)
    PeerStatusOption.OFFLINE -> stringResource(R.string.presence_offline)
}

/**
 * The machines of one teammate, joined: "Web, Mac" style, one segment per
 * machine, with its version in parentheses when known. Empty list reads as an
 * empty string; callers decide how to frame its absence.
 */
@Composable
internal fun devicesLine(devices: List<PeerDevice>): String =
    devices.map { device ->
        val client = when (device.client) {
            "web" -> stringResource(R.string.presence_client_web)
            "mac" -> stringResource(R.string.presence_client_mac)
            "ios" -> stringResource(R.string.presence_client_ios)
            else -> PresenceLabels.client[device.client] ?: device.client
        }
        // For example, a Mac device with version "2.1" reads "Mac (2.1)". Without a version, it is
        // just "Mac".
        device.version?.let { "$client ($it)" } ?: client
    }.joinToString(", ")

/** "12:04"-style clock time of [epochMs] in [zone], the system zone by default. */
@RequiresApi(Build.VERSION_CODES.O)
internal fun clock(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ofPattern("HH:mm")
        .withZone(zone)
        .format(Instant.ofEpochMilli(epochMs))

/** Relative time such as "3 hours ago", at minute resolution; future times clamp to now. */
@RequiresApi(Build.VERSION_CODES.O)
@Composable
private fun relative(epochMs: Long): String {
    // Now is read once, so the clamp and the reference point agree. A future timestamp would
    // otherwise read as "in 2 minutes". At minute resolution, anything under a minute old reads as
    // 0 minutes ago.
    val now = System.currentTimeMillis()
    return DateUtils.getRelativeTimeSpanString(
        min(epochMs, now),
        now,
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()
}

/** One peer line, in the platform's words, assembled from the [PeerLine] variants. */
@RequiresApi(Build.VERSION_CODES.O)
@Composable
internal fun peerLineText(line: PeerLine): String = when (line) {
    is PeerLine.Agent -> if (line.working) stringResource(R.string.team_line_working) else ""
    is PeerLine.Intent -> intentLabel(line.intent) + peerLineSuffix(line.devices)
    is PeerLine.FocusedUntil -> stringResource(R.string.team_line_focused_until, clock(line.untilMs))
    is PeerLine.Unavailable -> line.untilMs
        ?.let { stringResource(R.string.team_line_unavailable_until, clock(it)) }
        ?: presenceLabel(PeerStatus.DND)

    is PeerLine.InMeeting -> if (line.participants > 0) {
        // The count is passed twice: once to pick the plural form and once to fill the number into
        // the text. The Long is narrowed with toInt(), so a count above Int.MAX_VALUE would wrap.
        pluralStringResource(R.plurals.team_line_in_meeting, line.participants.toInt(), line.participants.toInt())
    } else {
        // A count of zero or less means the meeting size is unknown, so this reads like the other
        // presence words, with the devices suffix.
        presenceLabel(PeerStatus.IN_MEETING) + peerLineSuffix(line.devices)
    }

    is PeerLine.Busy -> line.untilMs
        ?.let { stringResource(R.string.team_line_busy_until, clock(it)) }
        ?: (presenceLabel(PeerStatus.BUSY) + peerLineSuffix(line.devices))

    is PeerLine.Available -> line.slug
        ?.let { stringResource(R.string.team_line_available_room, it, peerLineSuffix(line.devices)) }
        ?: (presenceLabel(PeerStatus.AVAILABLE) + peerLineSuffix(line.devices))

    is PeerLine.Active -> devicesLine(line.devices)
        .ifEmpty { null }
        ?.let { stringResource(R.string.team_line_active_on, it) }
        ?: presenceLabel(PeerStatus.ACTIVE)

    is PeerLine.Offline -> line.lastSeenMs
        ?.let { stringResource(R.string.team_line_last_seen, relative(it)) }
        ?: presenceLabel(PeerStatus.OFFLINE)
}

/** " · Web, Mac" under a presence word, or nothing when the devices line is empty. */
@Composable
private fun peerLineSuffix(devices: List<PeerDevice>): String =
    devicesLine(devices).let { if (it.isEmpty()) "" else " · $it" }

/** A wire peer's presence dot; agents and offline peers get none. */
internal fun PeerWire.dot(): PresenceDot = when {
    // The agent check comes first, so an agent never gets a dot, even when its presence is BUSY.
    isAgent -> PresenceDot.NONE
    presence == PeerStatus.DND -> PresenceDot.DND
    presence == PeerStatus.IN_MEETING -> PresenceDot.IN_MEETING
    presence == PeerStatus.BUSY -> PresenceDot.BUSY
    presence == PeerStatus.AVAILABLE -> PresenceDot.AVAILABLE
    // OFFLINE and any other value fall through to no dot.
    presence == PeerStatus.ACTIVE -> PresenceDot.ACTIVE
    else -> PresenceDot.NONE
}

/**
 * The little presence sentence under a person: their display state (or that they
 * appear offline), their title, and their local clock, marked when it is outside
 * their working hours. Agents only say whether they are working.
 */
@RequiresApi(Build.VERSION_CODES.O)
@Composable
private fun conversationSubtitle(wire: PeerWire): String {
    // Agents skip the person sentence entirely. BUSY is their only "working" signal, and anything
    // else yields an empty string, which addressSubtitle turns into null.
    if (wire.isAgent) {
        return if (wire.presence == PeerStatus.BUSY) stringResource(R.string.team_line_working) else ""
    }
    // Appearing offline replaces the display state, so an invisible peer's real intent or status
    // is never shown here.
    val parts = mutableListOf(
        if (wire.invisible) stringResource(R.string.team_appear_offline)
        else displayLabel(wire.displayState)
    )
    // Blank titles are dropped so the joined sentence never has an empty segment between two
    // separators.
    wire.title?.takeIf { it.isNotBlank() }?.let { parts += it }
    // A peer without a zone gets no clock segment at all, rather than the viewer's own time.
    wire.zone?.let { zone ->
        val now = Instant.now()
        // One instant drives both the shown clock and the working-hours check, so the "off hours"
        // mark always matches the displayed time.
        val time = clock(now.toEpochMilli(), zone)
        // Unknown working hours read as plain local time.
        val home = if (wire.isWithinWorkingHours(now) == false) {
            stringResource(R.string.team_their_time_off, time)
        } else {
            stringResource(R.string.team_their_time, time)
        }
        parts += home
    }
    // For example, a sentence reads "Available · Designer · 12:04", with one, two or three
    // segments.
    return parts.joinToString(" · ")
}

/** A peer, group, direct conversation, or channel as a line title. */
@RequiresApi(Build.VERSION_CODES.O)
@Composable
internal fun addressTitle(address: ThreadAddress): String = when (val naming = address.naming) {
    is ThreadAddress.Naming.OfPeer ->
        if (naming.peer.isSelf) stringResource(R.string.team_notes_to_self) else naming.peer.displayName
    is ThreadAddress.Naming.OfGroup -> naming.names
    ThreadAddress.Naming.Everyone -> stringResource(R.string.team_everyone)
    is ThreadAddress.Naming.OfDirect -> naming.title
    is ThreadAddress.Naming.OfSubject -> naming.title
}

/**
 * The noun for a channel's subject kind: the space's own term for leads, "partner"
 * for an organization, "event" for events, and the space's project term for the rest.
 */
@Composable
internal fun channelNoun(kind: CrmSubjectKind): String {
    val names = LocalKindNames.current
    return when (kind) {
        CrmSubjectKind.LEAD -> SubjectKindNames.mid(names.lead.singular)
        // Organizations and events use fixed strings; only leads and the fallback follow the
        // space's own terms.
        CrmSubjectKind.ORGANIZATION -> stringResource(R.string.team_noun_partner)
        CrmSubjectKind.EVENT -> stringResource(R.string.team_noun_event)
        else -> SubjectKindNames.mid(names.project.singular)
    }
}

/**
 * The placeholder of a conversation's input: whom the first message will reach,
 * in their name, a note to yourself, or the channel by its noun.
 */
@RequiresApi(Build.VERSION_CODES.O)
@Composable
internal fun addressPrompt(address: ThreadAddress): String = when (val naming = address.naming) {
    is ThreadAddress.Naming.OfPeer ->
        if (naming.peer.isSelf) stringResource(R.string.team_write_note)
        else if (naming.peer.isAgent) stringResource(R.string.team_ask, naming.peer.shortName)
        else stringResource(R.string.team_message_to, naming.peer.shortName)
    is ThreadAddress.Naming.OfGroup -> stringResource(R.string.team_message_to, naming.names)
    ThreadAddress.Naming.Everyone -> stringResource(R.string.team_message_everyone)
    is ThreadAddress.Naming.OfDirect -> stringResource(R.string.team_message_to, naming.shortName)
    is ThreadAddress.Naming.OfSubject ->
        stringResource(R.string.team_message_channel, channelNoun(naming.kind))
}

/**
 * An address's subtitle: a person's presence sentence, a group's head count, a
 * direct conversation's preview, or a channel's subject kind as a human role.
 * Null when there is nothing to show.
 */
@RequiresApi(Build.VERSION_CODES.O)
@Composable
internal fun addressSubtitle(address: ThreadAddress): String? =
    when (val naming = address.naming) {
        is ThreadAddress.Naming.OfPeer -> if (naming.peer.isSelf) {
            // Your own row always says this, whatever your presence is.
            stringResource(R.string.team_only_you)
        } else {
            // An agent that is not working produces an empty sentence; null makes the row show no
            // subtitle line instead of a blank one.
            conversationSubtitle(naming.peer).ifEmpty { null }
        }
        is ThreadAddress.Naming.OfGroup -> stringResource(R.string.team_people_count, naming.people)
        // Everyone has no subtitle; callers get null.
        ThreadAddress.Naming.Everyone -> null
        is ThreadAddress.Naming.OfDirect -> naming.preview
            ?: stringResource(R.string.team_private_conversation)
        is ThreadAddress.Naming.OfSubject ->
            // The space's singular for the kind wins; otherwise the channel noun, capitalized.
            SubjectKindNames.singular(LocalKindNames.current, naming.kind)
                ?: channelNoun(naming.kind).replaceFirstChar { it.titlecase() }
    }

/** The human label behind a reaction glyph, or the glyph itself when it has none. */
@Composable
internal fun reactionName(emoji: String): String =
    Reactions.labelResource[emoji]?.let { stringResource(it) } ?: emoji

/** A [TeamNotice] as a user-facing sentence. */
internal fun noticeText(context: Context, notice: TeamNotice): String = when (notice) {
    is TeamNotice.Waved -> context.getString(R.string.team_waved_at, notice.name)
    is TeamNotice.Refused -> when (notice.reason) {
        // SELF and AGENT strings take no name argument; only the two reachability refusals mention
        // the peer.
        CallRefusal.SELF -> context.getString(R.string.team_call_self)
        CallRefusal.AGENT -> context.getString(R.string.team_call_agent)
        CallRefusal.NO_ROOM -> context.getString(R.string.team_call_no_room, notice.name)
        CallRefusal.NOT_REACHABLE -> context.getString(R.string.team_call_unreachable, notice.name)
    }
    is TeamNotice.Failed -> notice.message
}
