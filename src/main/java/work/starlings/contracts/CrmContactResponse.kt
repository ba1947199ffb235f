/*
 * Serializable response wrapping a single CrmContactDetail under the field contact.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CrmContactResponse(val contact: CrmContactDetail)
