/*
 * Open string wrapper for a task's responsible party, serialized as the bare string, with two
 * predefined values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class StageTaskTemplateResponsibleParty(val value: String) {
    override fun toString(): String = value

    companion object {
        val TEAM = StageTaskTemplateResponsibleParty("team")
        val CLIENT = StageTaskTemplateResponsibleParty("client")
        val known = listOf(
            TEAM,
            CLIENT,
        )
    }
}
