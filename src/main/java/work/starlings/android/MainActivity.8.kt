package work.starlings.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

private fun permissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Result of the multiple-permission request. Only the permissions the guest switched on are
 * checked; if none of them was denied, the guest joins the room.
 */
private fun onPermissionsResult(
    link: RoomLink.Parsed?,
    session: CallSession,
    micOn: MutableState<Boolean>,
    camOn: MutableState<Boolean>,
    permissionError: MutableState<Int?>,
    guestName: MutableState<String>,
    guestEmail: MutableState<String>,
    roomName: MutableState<PublicRoom?>,
    joinPresentedEmail: MutableState<String>,
    results: Map<String, Boolean>,
) {
    // A switched-on permission with no entry in the results counts as denied, as does one with a
    // false entry; a switched-off one is never checked.
    val deniedMic = micOn.value && results[Manifest.permission.RECORD_AUDIO] != true
    val deniedCam = camOn.value && results[Manifest.permission.CAMERA] != true
    // When both are denied, only the microphone message is shown.
    permissionError.value = when {
        deniedMic -> R.string.permission_mic
        deniedCam -> R.string.permission_camera
        else -> null
    }
    // The error is set or cleared before this check, so a null link still updates the message but
    // never joins.
    if (permissionError.value != null || link == null) return
    session.join(
        link,
        GuestEntry.normalizedName(guestName.value),
        GuestEntry.normalizedEmail(guestEmail.value),
        micOn.value,
        camOn.value,
        roomName.value?.ownerName,
        joinPresentedEmail.value,
    )
}

/** Saves the guest's name and email on this device. */
private fun onSaved(
    guestPrefs: GuestPrefs,
    guestName: MutableState<String>,
    guestEmail: MutableState<String>,
    guestSavedOnThisDevice: MutableState<Boolean>,
) {
    guestPrefs.save(guestName.value, guestEmail.value)
    // This flag is set only after save returns without throwing.
    guestSavedOnThisDevice.value = true
}

/** Toggles the camera and asks for the camera permission when it is switched on without it. */
private fun onCameraRequest(
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionError: MutableState<Int?>,
    camOn: MutableState<Boolean>,
    context: Context,
) {
    // Any earlier permission message is cleared on every toggle.
    permissionError.value = null
    camOn.value = !camOn.value
    // Switching the camera off never prompts.
    if (camOn.value && !permissionGranted(context, Manifest.permission.CAMERA)) {
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
}
