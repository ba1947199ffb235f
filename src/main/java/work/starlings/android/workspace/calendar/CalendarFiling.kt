package work.starlings.android.workspace.calendar

import java.net.URLEncoder
import work.starlings.android.MeetingKinds
import work.starlings.contracts.CalendarEventSubject
import work.starlings.contracts.CalendarEventSubjectKind
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

// Pure helpers mapping CRM subjects to calendar event filing targets.
object CalendarFiling {
    // The CRM subject kinds an event can be filed to, in this order.
    val kinds = listOf(CrmSubjectKind.PROJECT, CrmSubjectKind.LEAD, CrmSubjectKind.ORGANIZATION)

    /**
     * Null when no MeetingKinds entry has this subject; the first match wins if several do.
     */
    fun meetingKind(kind: CrmSubjectKind): MeetingKinds.Kind? =
        MeetingKinds.all.firstOrNull { it.subject == kind.value }

    fun subject(wire: CrmSubjectWire): CalendarEventSubject? {
        // Wire subjects of any other kind yield null and cannot be filed.
        if (wire.kind !in kinds) return null
        return CalendarEventSubject(kind = CalendarEventSubjectKind(wire.kind.value), id = wire.id, title = wire.title)
    }

    fun withSubject(map: Map<String, CalendarEventSubject>, key: String, subject: CalendarEventSubject?): Map<String, CalendarEventSubject> {
        // A null subject removes key; otherwise key is added or replaced. Both return a new map.
        if (subject == null) return map - key
        return map + (key to subject)
    }

    // Percent-encodes the id, with spaces as %20 rather than +.
    fun workPath(subject: CalendarEventSubject): String =
        "/work/${subject.kind.value}/${URLEncoder.encode(subject.id, Charsets.UTF_8).replace("+", "%20")}"
}
