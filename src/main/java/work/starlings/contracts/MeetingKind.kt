/*
 * Wraps a meeting-kind string as an inline value class encoded as the plain string, with eight
 * named constants and their list.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class MeetingKind(val value: String) {
    override fun toString(): String = value

    companion object {
        val UNCATEGORIZED = MeetingKind("uncategorized")
        val STATUS = MeetingKind("status")
        val LEAD = MeetingKind("lead")
        val PROJECT = MeetingKind("project")
        val INTERNAL = MeetingKind("internal")
        val PARTNER = MeetingKind("partner")
        val EVENT = MeetingKind("event")
        val PERSONAL = MeetingKind("personal")

        /**
         * Lists all eight constants, uncategorized first; any string still constructs a
         * MeetingKind, so values outside this list can occur.
         */
        val known: List<MeetingKind> = listOf(
            UNCATEGORIZED,
            STATUS,
            LEAD,
            PROJECT,
            INTERNAL,
            PARTNER,
            EVENT,
            PERSONAL,
        )
    }
}
