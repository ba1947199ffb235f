/*
 * Serializable record pairing the guest's app with its device kind.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class GuestClient(
    val app: GuestClientApp,
    val device: GuestClientDevice,
)
