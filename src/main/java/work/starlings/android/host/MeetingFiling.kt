package work.starlings.android.host

import work.starlings.android.MeetingKinds
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.MeetingCategoryResponse
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.contracts.MeetingKind
import work.starlings.contracts.Patch

/**
 * What category a meeting is filed under, and the CRM subject summary it links to.
 */
object MeetingFiling {
    /**
     * A saved link to a CRM record, in the shape the category update takes. The kind decides
     * which update field the id goes in.
     */
    data class Subject(
        val id: String,
        val kind: CrmSubjectKind,
        val title: String,
    )

    /**
     * The menu, in product order. Partner is offered when asked for, or when the meeting is
     * already filed as partner. Event is offered only to a meeting already filed as event.
     */
    fun menu(current: MeetingKind, offersPartner: Boolean = true): List<MeetingKind> =
        MeetingKind.known.filter {
            /**
             * Kept in MeetingKind.known order. With current PROJECT and offersPartner false, both
             * PARTNER and EVENT drop out.
             */
            when (it) {
                MeetingKind.PARTNER -> offersPartner || current == MeetingKind.PARTNER
                MeetingKind.EVENT -> current == MeetingKind.EVENT
                else -> true
            }
        }

    /**
     * Null when no MeetingKinds.all entry matches the kind, or the match has no subject. That null
     * is what makes a kind take no subject.
     */
    fun subjectKind(kind: MeetingKind): CrmSubjectKind? =
        MeetingKinds.all.firstOrNull { MeetingKind(it.kind) == kind }?.subject?.let(::CrmSubjectKind)

    fun needsSubject(kind: MeetingKind): Boolean = subjectKind(kind) != null

    /**
     * The record a saved category already points at, with the title the server resolved for it.
     * Null when the category has no subject title, or its kind takes no subject.
     */
    fun subject(category: MeetingCategoryResponse): Subject? {
        // Title is checked first, so a category holding an id but no subject title still gives
        // null.
        val title = category.subjectTitle ?: return null
        val kind = subjectKind(category.meetingKind) ?: return null
        // When the kind's id field is null, the title stands in as the id. Saving this Subject
        // again sends the title in that id field.
        return Subject(id = subjectId(category) ?: title, kind = kind, title = title)
    }

    /**
     * The id of whatever the category links, read from the field its own kind names.
     */
    fun subjectId(category: MeetingCategoryResponse): String? = when (category.meetingKind) {
        // Any kind other than these four has no id field and gives null.
        MeetingKind.LEAD -> category.leadId
        MeetingKind.PROJECT -> category.projectId
        MeetingKind.PARTNER -> category.partnerOrganizationId
        MeetingKind.EVENT -> category.eventId
        else -> null
    }

    /**
     * The update a picked category saves. The subject's id is sent only when the kind takes a
     * subject, and only in the field that kind names; the title goes along whenever a subject is given.
     */
    fun update(kind: MeetingKind, subject: Subject?): MeetingCategoryUpdate {
        // A kind taking no subject drops the id, but subjectTitle below is still sent when a
        // subject is given.
        val id = subject?.id?.takeIf { needsSubject(kind) }
        return MeetingCategoryUpdate(
            meetingKind = kind,
            leadId = Patch.ifSome(id?.takeIf { kind == MeetingKind.LEAD }),
            projectId = Patch.ifSome(id?.takeIf { kind == MeetingKind.PROJECT }),
            eventId = Patch.ifSome(id?.takeIf { kind == MeetingKind.EVENT }),
            partnerOrganizationId = Patch.ifSome(id?.takeIf { kind == MeetingKind.PARTNER }),
            subjectTitle = Patch.ifSome(subject?.title),
        )
    }

    /** A save that links a specific record, filed under the first kind taking that subject kind, else project. */
    fun about(kind: CrmSubjectKind, id: String, title: String): MeetingCategoryUpdate =
        update(
            MeetingKind.known.firstOrNull { subjectKind(it) == kind } ?: MeetingKind.PROJECT,
            Subject(id, kind, title),
        )

    /** The save is enabled only when the kind has a complete link: nothing half-chosen is sent. */
    fun canSave(kind: MeetingKind, subject: Subject?, saving: Boolean): Boolean =
        !saving && (!needsSubject(kind) || subject != null)

    /**
     * Whether this meeting wants a category at all: only an explicit "not categorized" does.
     */
    fun nudges(category: MeetingCategoryResponse?): Boolean =
        category?.meetingKind == MeetingKind.UNCATEGORIZED

    /** How long typing settles before the picker searches. */
    const val SEARCH_DEBOUNCE_MS = 300L

    /** The shortest query worth sending. */
    const val MIN_QUERY = 2
}
