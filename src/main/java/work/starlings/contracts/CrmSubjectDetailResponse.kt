/*
 * Serializable envelope that carries one CrmSubjectDetailWire in its subject field.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class CrmSubjectDetailResponse(
    val subject: CrmSubjectDetailWire,
)
