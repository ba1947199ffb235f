package work.starlings.android.workspace.team

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import work.starlings.contracts.IncomingRing
import work.starlings.contracts.PeerClientValue
import work.starlings.contracts.PeerIntent
import work.starlings.contracts.PeerKindValue
import work.starlings.contracts.PeerStatusValue
import work.starlings.contracts.PeerWire
import work.starlings.contracts.PeerWorkingHours
import work.starlings.contracts.RingKind
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadPeer
import work.starlings.contracts.ThreadSummaryWire

internal val PeerWire.presence: PeerStatus get() = PeerStatus.of(status)

internal val PeerWire.isAgent: Boolean get() = kind == PeerKindValue.AGENT

/** The peer's intent, or `null` when it is not one this client knows. */
internal val PeerWire.knownIntent: PeerIntent?
    get() = intent?.takeIf { it in PeerIntent.known }

/** The peer's name, or the local part of the email when the name is missing or blank. */
internal val PeerWire.displayName: String
    get() = name?.takeIf(String::isNotBlank) ?: email.substringBefore('@')

/** The first word of [displayName]. */
internal val PeerWire.shortName: String
    get() = displayName.split(' ').firstOrNull(String::isNotEmpty) ?: displayName

/**
 * What the row shows: agents show their presence, invisible peers show offline,
 * and a known intent takes the place of Busy, Available and Active.
 */
internal val PeerWire.displayState: PeerDisplay
    get() {
        val presence = presence
        if (isAgent) return PeerDisplay.Status(presence)
        if (invisible) return PeerDisplay.Status(PeerStatus.OFFLINE)
        return when (presence) {
            PeerStatus.DND, PeerStatus.IN_MEETING, PeerStatus.OFFLINE -> PeerDisplay.Status(presence)
            PeerStatus.BUSY, PeerStatus.AVAILABLE, PeerStatus.ACTIVE -> {
                val intent = knownIntent
                if (intent != null) PeerDisplay.Intent(intent) else PeerDisplay.Status(presence)
            }
        }
    }

internal val PeerWire.isCallable: Boolean
    get() = roomSlug != null && presence.isReachable && !isSelf && !isAgent

/** The room to join while the peer is in a meeting: the room they are in, else their own. */
internal val PeerWire.joinRoomSlug: String? get() =
    if (presence == PeerStatus.IN_MEETING) inRoomSlug ?: roomSlug else null

internal fun PeerWire.isRingable(): Boolean =
    !isSelf && !isAgent && presence != PeerStatus.OFFLINE && presence != PeerStatus.DND

/** What the call control does for this peer. */
internal val PeerWire.callPlan: CallPlan
    get() {
        if (isSelf) return CallPlan.Unavailable(CallRefusal.SELF)
        if (isAgent) return CallPlan.Unavailable(CallRefusal.AGENT)
        val joinSlug = joinRoomSlug
        if (joinSlug != null) return CallPlan.Join(joinSlug)
        val slug = roomSlug ?: return CallPlan.Unavailable(CallRefusal.NO_ROOM)
        if (!presence.isReachable) return CallPlan.Unavailable(CallRefusal.NOT_REACHABLE)
        return CallPlan.Ask(slug)
    }

/** The peer's known clients with their reported versions; unknown clients are dropped. */
internal val PeerWire.devices: List<PeerDevice>
    get() = clients.filter { it in PeerClientValue.known }.map { client ->
        PeerDevice(
            client = client.value,
            version = when (client) {
                PeerClientValue.MAC -> clientVersions?.mac
                PeerClientValue.IOS -> clientVersions?.ios
                PeerClientValue.WEB -> clientVersions?.web
                else -> null
            },
        )
    }

/** Whether the minute of day on the given ISO day of week (Monday = 1) falls inside these hours. */
internal fun PeerWorkingHours.contains(minuteOfDay: Int, isoDayOfWeek: Int): Boolean {
    val inDay = days and (1L shl (isoDayOfWeek - 1)) != 0L
    if (!inDay) return false
    // Equal bounds are a span of zero, never all-day.
    return if (endMinute >= startMinute) {
        minuteOfDay >= startMinute && minuteOfDay < endMinute
    } else {
        // Overnight: 22:00–07:00 is on either side of midnight.
        minuteOfDay >= startMinute || minuteOfDay < endMinute
    }
}

internal val PeerWire.zone: ZoneId?
    get() {
        val tz = timezone ?: return null
        // An unknown zone id resolves to null.
        return runCatching { ZoneId.of(tz) }.getOrNull()
    }

/** `null` when the peer has no working hours or no valid time zone. */
internal fun PeerWire.isWithinWorkingHours(now: Instant): Boolean? {
    val hours = workingHours ?: return null
    val zone = zone ?: return null
    val local = ZonedDateTime.ofInstant(now, zone)
    return hours.contains(local.hour * 60 + local.minute, local.dayOfWeek.value)
}

/** A copy with the presence fields cleared and the status set to offline. */
internal fun PeerWire.withoutPresence(): PeerWire = copy(
    status = PeerStatusValue.OFFLINE,
    roomSlug = null,
    inRoomSlug = null,
    participants = 0L,
    busyUntil = null,
    dndUntil = null,
    intent = null,
    intentUntil = null,
    lastSeenAt = 0L,
    clients = emptyList(),
    clientVersions = null,
)

/** The status line for this row; with [showsDevices] false the lines carry no devices. */
internal fun PeerWire.line(showsDevices: Boolean = true): PeerLine {
    if (isAgent) return PeerLine.Agent(presence == PeerStatus.BUSY)
    val shownDevices = if (showsDevices) devices else emptyList()
    val display = displayState
    if (display is PeerDisplay.Intent) {
        val until = intentUntil
        if (display.intent == PeerIntent.FOCUSED && until != null) return PeerLine.FocusedUntil(until)
        return PeerLine.Intent(display.intent, shownDevices)
    }
    return when (presence) {
        PeerStatus.DND -> PeerLine.Unavailable(dndUntil)
        PeerStatus.IN_MEETING -> PeerLine.InMeeting(participants, shownDevices)
        // A last-seen time of zero means none was reported.
        PeerStatus.OFFLINE -> PeerLine.Offline(lastSeenAt.takeIf { it > 0L })
        PeerStatus.BUSY -> PeerLine.Busy(busyUntil, shownDevices)
        PeerStatus.AVAILABLE -> PeerLine.Available(roomSlug, shownDevices)
        PeerStatus.ACTIVE -> PeerLine.Active(shownDevices)
    }
}

/** The ring's kind, falling back to a wave when it is not one this client knows. */
internal val IncomingRing.ringKind: RingKind
    get() = kind.takeIf { it in RingKind.known } ?: RingKind.WAVE

internal val IncomingRing.callerDisplayName: String
    get() = callerName?.takeIf(String::isNotBlank) ?: callerEmail.substringBefore('@')

internal val ThreadPeer.shortName: String
    get() = name?.takeIf(String::isNotBlank)?.trim()?.split(' ')?.firstOrNull(String::isNotEmpty)
        ?: email.substringBefore('@')

internal val ThreadSummaryWire.isGroup: Boolean
    get() = (peers?.size ?: 0) > 1

/** The thread's title, else the peers' short names for a group, else the peer's name or email local part. */
internal val ThreadSummaryWire.displayTitle: String?
    get() {
        title?.takeIf(String::isNotBlank)?.let { return it }
        val peers = peers ?: emptyList()
        if (peers.size > 1) return peers.joinToString(", ") { it.shortName }
        peerName?.takeIf(String::isNotBlank)?.let { return it }
        return peerEmail?.substringBefore('@')
    }

internal fun ThreadSummaryWire.isMuted(nowMs: Long): Boolean = (mutedUntil ?: 0L) > nowMs

internal val ThreadKind.isSubjectChannel: Boolean
    get() = this == ThreadKind.PROJECT ||
        this == ThreadKind.LEAD ||
        this == ThreadKind.ORGANIZATION ||
        this == ThreadKind.EVENT

internal val ThreadKind.isChannel: Boolean
    get() = isSubjectChannel || this == ThreadKind.TEAM
