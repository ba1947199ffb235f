/*
 * Serializable record holding a success flag, an id string and a byte count.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Property names serialize unchanged, since no SerialName overrides are given.
 */
@Serializable
data class AttachmentUploadedResponse(val ok: Boolean, val id: String, val bytes: Long)
