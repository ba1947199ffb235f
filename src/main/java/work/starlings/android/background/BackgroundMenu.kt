/*
 * Builds the in-call background dropdown from three session flows: the current effect, whether a
 * custom image exists, and the workspace profile. Each choice row compares its effect with the
 * current one to pick a radio icon. Clicking a row sets that effect on the session, then closes
 * the menu. Catalogue choices sit under one heading per generator. Picking a custom image opens
 * the photo picker and stores the result in a coroutine. A failure's message resource is held in
 * state and shown as a dialog until it is cleared.
 */
package work.starlings.android.background

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import work.starlings.android.CallSession
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/** The in-call background menu: none, blur, catalogue choices, the workspace picture and a custom image. */
@Composable
fun BackgroundMenu(
    call: CallSession,
    expanded: Boolean,
    onDismiss: () -> Unit,
) {
    val s = Starlings.colors
    // The State object itself, not its value, is passed to each ChoiceItem, and each row reads
    // current.value to set its own radio icon.
    val effect = call.backgroundEffect.collectAsStateWithLifecycle()

    // Controls three things: whether the "my image" row appears, whether the remove item appears,
    // and whether the picker item says replace or choose.
    val hasCustom = call.hasCustomBackground.collectAsStateWithLifecycle()
    // The profile may be null; then the workspace picture row is hidden and tonePair receives
    // null.
    val workspace = call.workspaceBackgrounds.profile.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    /// The most recent custom-image failure, shown as a dialog.
    var customError by remember { mutableStateOf<Int?>(null) }

    /// Photo picker for the custom background.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult // cancelled
        // useCustomBackground is suspending, so it runs in the composition's scope. Any failure
        // that is not a CustomBackgroundStore.Failure falls back to the generic unreadable-image
        // message.
        scope.launch {
            call.useCustomBackground(uri).onFailure { error ->
                customError = (error as? CustomBackgroundStore.Failure)?.messageRes
                    ?: R.string.background_error_unreadable
            }
        }
    }

    // Row order is none, blur, catalogue groups, workspace picture, custom image, a divider, then
    // the picker and remove actions.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        ChoiceItem(call, effect, onDismiss, stringResource(R.string.background_none), BackgroundEffect.None)
        ChoiceItem(call, effect, onDismiss, stringResource(R.string.background_blur), BackgroundEffect.Blur)
        // Catalogue choices grouped by generator.
        BackgroundGenerator.entries.forEach { generator ->
            val generatorLabel = stringResource(generator.labelRes)
            Text(
                generatorLabel,
                style = StarlingsType.footnote,
                color = s.secondary,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
            // Only choices whose generator matches are listed, so a generator with no choices
            // still shows its heading with nothing under it.
            BackgroundChoice.all.filter { it.generator == generator }.forEach { choice ->
                ChoiceItem(
                    call,
                    effect,
                    onDismiss,
                    stringResource(
                        R.string.background_choice,
                        generatorLabel,
                        stringResource(BackgroundGalleryRegistry.tonePair(choice.tone, workspace.value).label.resource),
                    ),
                    BackgroundEffect.Generated(choice),
                )
            }
        }
        // Shown only when the profile exists and carries an image URL.
        if (workspace.value?.imageUrl != null) {
            ChoiceItem(
                call, effect, onDismiss,
                stringResource(R.string.background_workspace_picture), BackgroundEffect.WorkspaceImage,
            )
        }
        if (hasCustom.value) {
            ChoiceItem(
                call, effect, onDismiss,
                stringResource(R.string.background_my_image), BackgroundEffect.CustomImage,
            )
        }
        HorizontalDivider(color = s.border)
        MenuItem(
            onDismiss,
            stringResource(
                if (hasCustom.value) R.string.background_replace_image else R.string.background_choose_image,
            ),
            Icons.Filled.Photo,
        ) {
            // ImageOnly limits the picker to still images. MenuItem dismisses the menu right after
            // this launch, and the result arrives later in the launcher callback.
            imagePicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        }
        if (hasCustom.value) {
            MenuItem(
                onDismiss,
                stringResource(R.string.background_remove_image),
                Icons.Filled.Delete,
            ) {
                // Called directly in the click handler, not in a coroutine, before the menu is
                // dismissed.
                call.removeCustomBackground()
            }
        }
    }

    // The dialog stays while customError is non-null; both the outside-tap dismiss and the OK
    // button reset it to null.
    customError?.let { messageRes ->
        AlertDialog(
            onDismissRequest = { customError = null },
            title = { Text(stringResource(R.string.background_my_image)) },
            text = { Text(stringResource(messageRes)) },
            confirmButton = {
                TextButton(onClick = { customError = null }) { Text(stringResource(R.string.ok)) }
            },
        )
    }
}

@Composable
private fun MenuItem(onDismiss: () -> Unit, label: String, icon: ImageVector, onSelect: () -> Unit) {
    // onSelect runs before onDismiss, so every item's action happens first and the menu closes
    // afterwards.
    DropdownMenuItem(
        text = { Text(label, style = StarlingsType.body) },
        onClick = {
            onSelect()
            onDismiss()
        },
        leadingIcon = { Icon(icon, contentDescription = null) },
    )
}

@Composable
private fun ChoiceItem(
    session: CallSession,
    current: State<BackgroundEffect?>,
    onDismiss: () -> Unit,
    label: String,
    effect: BackgroundEffect,
) {
    // Uses equality, so a Generated row is checked only when its choice equals the current one; a
    // null current effect leaves every row unchecked.
    val icon = if (current.value == effect) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked
    MenuItem(onDismiss, label, icon) {
        session.setBackgroundEffect(effect)
    }
}

/**
 * The when is exhaustive over the enum, so a new generator will not compile until it gets a label
 * here.
 */
private val BackgroundGenerator.labelRes: Int
    get() = when (this) {
        BackgroundGenerator.PIXEL_FIELD -> R.string.background_pixels
        BackgroundGenerator.FLOCK -> R.string.background_flock
        BackgroundGenerator.GRID -> R.string.background_grid
    }

/**
 * Maps each tone label to its string resource; like the generator labels, adding a ToneLabel value
 * requires a branch here.
 */
private val ToneLabel.resource: Int
    get() = when (this) {
        ToneLabel.NIGHT -> R.string.background_tone_night
        ToneLabel.LIME -> R.string.background_tone_lime
        ToneLabel.ICE -> R.string.background_tone_ice
        ToneLabel.DARK -> R.string.background_tone_dark
        ToneLabel.ACCENT -> R.string.background_tone_accent
        ToneLabel.BRIGHT -> R.string.background_tone_bright
    }
