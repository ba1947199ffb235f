/*
 * Classifies a calendar event's meeting platform and extracts room slugs from links. inferred
 * checks in a fixed order: a non-blank room slug, then the own hosts' room paths, then known
 * vendor domains, then a bare platform name as the location, then any http link. If none match, it
 * returns NONE.
 */
package work.starlings.android

import work.starlings.contracts.CalendarMeetingPlatform

object MeetingPlatforms {
    private val teams =
        Regex("""^(?:microsoft\s+teams|teams)(?:\s+meeting)?$""")
    private val googleMeet =
        Regex("""^(?:google\s+meet)(?:\s+meeting)?$""")
    private val zoom =
        Regex("""^(?:zoom)(?:\s+meeting)?$""")
    private val webex =
        Regex("""^(?:webex)(?:\s+meeting)?$""")
    private val http = Regex("""https?://""")

    fun inferred(joinUrl: String, location: String, roomSlug: String, ownHosts: List<String>): CalendarMeetingPlatform {
        if (roomSlug.isNotBlank()) return CalendarMeetingPlatform.STARLINGS
        // Joining both fields lets one lowercase substring test cover either source.
        val url = "${joinUrl}\n$location".lowercase()
        // A host h matches only text containing "h/room/", not the bare host.
        if (ownHosts.any { url.contains("$it/room/") }) return CalendarMeetingPlatform.STARLINGS
        if ("meet.google.com" in url || "hangouts.google.com" in url) {
            return CalendarMeetingPlatform.GOOGLE_MEET
        }
        if ("zoom.us" in url || "zoom.com" in url) return CalendarMeetingPlatform.ZOOM
        if ("teams.microsoft.com" in url || "teams.live.com" in url) {
            return CalendarMeetingPlatform.TEAMS
        }
        if ("webex.com" in url) return CalendarMeetingPlatform.WEBEX
        // These anchored patterns test the trimmed location alone, so "Zoom meeting" matches but
        // "Zoom call" does not.
        val label = location.trim().lowercase()
        if (teams.matches(label)) return CalendarMeetingPlatform.TEAMS
        if (googleMeet.matches(label)) return CalendarMeetingPlatform.GOOGLE_MEET
        if (zoom.matches(label)) return CalendarMeetingPlatform.ZOOM
        if (webex.matches(label)) return CalendarMeetingPlatform.WEBEX
        // An unrecognised http or https link becomes OTHER.
        if (http.containsMatchIn(url)) return CalendarMeetingPlatform.OTHER
        return CalendarMeetingPlatform.NONE
    }

    /**
     * Text without "://" yields null without calling RoomLink.parse.
     */
    fun roomSlug(url: String): String? =
        if (url.contains("://")) {
            RoomLink.parse(url)?.slug
        } else {
            null
        }
}
