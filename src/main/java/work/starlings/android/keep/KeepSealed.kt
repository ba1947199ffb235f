package work.starlings.android.keep

import kotlinx.serialization.Serializable

/** An encrypted object: its IV and its ciphertext. */
@Serializable
data class KeepSealed(val iv: String, val ciphertext: String)
