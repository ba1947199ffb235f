/*
 * Wraps a kind string, serialized as the bare string, so values beyond the predefined ones still
 * decode.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class CrmTeamMemberKind(val value: String) {
  companion object {
    val PERSON = CrmTeamMemberKind("person")
    val AGENT = CrmTeamMemberKind("agent")

    val known = listOf(PERSON, AGENT)
  }
}
