/*
 * Serializable payload holding only a single on/off flag for setup.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SetupSettingUpdate(val on: Boolean)
