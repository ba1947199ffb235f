/*
 * Wraps a lead-creation kind string so it serializes as the bare string; one constant is
 * predefined.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class CrmLeadCreateKind(val value: String) {
    override fun toString(): String = value

    companion object {
        val LEAD = CrmLeadCreateKind("lead")

        val known: List<CrmLeadCreateKind> = listOf(LEAD)
    }
}
