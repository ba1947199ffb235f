/*
 * Holds one serializable snapshot of a meeting session's state, mapping snake_case JSON keys to
 * Kotlin properties and nesting identity, media, device and waiting-guest records.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the four null-defaulted properties may be missing when decoding; any other absent key makes
 * decoding fail. Phase, role, status and both permissions are plain strings, so any value decodes.
 */
@Serializable
data class StarlingsCLIState(
    val phase: String,
    val role: String,
    val room: String,
    @SerialName("meeting_id")
    val meetingId: String? = null,
    val status: String,
    val identity: StarlingsCLIIdentityState,
    @SerialName("authenticated_owner_email")
    val authenticatedOwnerEmail: String? = null,
    @SerialName("participant_count")
    val participantCount: Long,
    @SerialName("camera_permission")
    val cameraPermission: String,
    @SerialName("microphone_permission")
    val microphonePermission: String,
    val media: StarlingsCLIMediaState,
    val cameras: List<StarlingsCLIDeviceState>,
    val microphones: List<StarlingsCLIDeviceState>,
    val speakers: List<StarlingsCLIDeviceState>,
    @SerialName("waiting_guest")
    val waitingGuest: StarlingsCLIWaitingGuestState? = null,
    @SerialName("waiting_guests")
    val waitingGuests: List<StarlingsCLIWaitingGuestState>,
    @SerialName("host_appliance")
    val hostAppliance: StarlingsCLIHostApplianceState? = null
)
