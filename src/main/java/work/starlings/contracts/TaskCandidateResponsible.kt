/*
 * Wraps a string as an inline value naming who is responsible, with three predefined constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Serialized as the bare string, not as an object with a value field.
 */
@Serializable
@JvmInline
value class TaskCandidateResponsible(val value: String) {
    companion object {
        val TEAM: TaskCandidateResponsible = TaskCandidateResponsible("team")
        val CLIENT: TaskCandidateResponsible = TaskCandidateResponsible("client")
        val UNASSIGNED: TaskCandidateResponsible = TaskCandidateResponsible("unassigned")

        /**
         * Holds only the three constants; the constructor accepts any other string too.
         */
        val known: List<TaskCandidateResponsible> =
            listOf(TEAM, CLIENT, UNASSIGNED)
    }
}
