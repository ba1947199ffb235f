/*
 * Edits one vault item, new or existing, by keeping its name, kind and body in remembered Compose
 * state and saving through the session on confirm. An authenticator entry can be typed, scanned
 * with the camera after a permission check, or read from a picked photo. The scan path and the
 * photo import both write into the same state holders, so filling in the item and reporting an
 * outcome follow one set of rules in keepItemEditorTook. Saving first checks any authenticator
 * text, then runs the session call in a coroutine while a flag blocks repeat saves. KeepLinkButton
 * is the small action button used beside the fields.
 */
package work.starlings.android.keep.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.keep.KeepItemBody
import work.starlings.android.keep.KeepItemKind
import work.starlings.android.keep.KeepItemSummary
import work.starlings.android.keep.KeepPasswordGenerator
import work.starlings.android.keep.KeepPasswordPreset
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepTOTP
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSheet

/** The item editor. New and existing items share it; a TOTP can be added by
  * scanning its QR code with the camera, or by choosing a photo that
  * contains one. */
@Composable
internal fun KeepItemEditor(
    session: KeepSession,
    vault: KeepVaultDetail,
    item: KeepItemSummary?,
    initial: KeepItemBody,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Name and body are kept as MutableState holders, not only as delegated vars, so that
    // keepItemEditorTook and the photo import can write into them through .value. The `by`
    // delegates below read the same holders, so writes from either route reach the UI.
    val nameState = remember { mutableStateOf(item?.name ?: "") }
    var name by nameState
    // A new item starts as LOGIN. Changing kind later keeps every body field and only relabels the
    // password field.
    var kind by remember { mutableStateOf(item?.kind ?: KeepItemKind.LOGIN) }
    val bodyState = remember { mutableStateOf(initial) }
    var body by bodyState
    var error by remember { mutableStateOf<String?>(null) }
    // The hint is passed out as a holder for the same reason. This composable only reads it.
    val hintState = remember { mutableStateOf<String?>(null) }
    val hint by hintState
    // While true, this blocks a second save and greys out the confirm button until the coroutine
    // finishes.
    var saving by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    var kindMenu by remember { mutableStateOf(false) }
    var generateMenu by remember { mutableStateOf(false) }

    // If permission is refused, the scanner simply stays closed and no message is shown.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            scanning = true
        }
    }
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // The import runs off the click handler. It gets the states so that it can report a
            // hint and fill the body and name in the same way a scan does.
            scope.launch { readPhotoQr(context, uri, hintState, bodyState, nameState) }
        }
    }

    // Camera scans go through the same routine as the photo import, so both fill the item in the
    // same way.
    fun applyScanned(text: String) = keepItemEditorTook(context, hintState, bodyState, nameState, text)

    fun save() {
        // canConfirm already disables the button during a save. This check also covers a second
        // call that arrives before recomposition.
        if (saving) return
        error = null
        // next holds the body being saved, so the coroutine sends exactly what was checked here.
        // Later edits to the fields do not change it.
        var next = body
        // An authenticator URI must parse before the item is saved.
        if (next.totp.isNotEmpty()) {
            // When parsing succeeds, the typed text is replaced with the parser's uri, and body is
            // updated so the field shows what gets stored.
            val parsed = KeepTOTP.parse(next.totp)
            if (parsed == null) {
                error = context.getString(R.string.keep_totp_not_valid)
                // The function returns before saving is set, so the user can correct the field and
                // tap save again.
                return
            }
            next = next.copy(totp = parsed.uri)
            body = next
        }
        saving = true
        scope.launch {
            try {
                // The name is trimmed only for storage. canConfirm has already rejected a blank
                // name.
                val itemName = name.trim()
                val existing = item
                if (existing != null) {
                    session.updateItem(existing, itemName, kind, next, vault)
                } else {
                    session.createItem(itemName, kind, next, vault)
                }
                // This is reached only when create or update returns without throwing.
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A null message clears the error text rather than showing a blank entry.
                error = e.message
            } finally {
                saving = false
            }
        }
    }

    WorkSheet(
        title = stringResource(if (item == null) R.string.keep_new_item else R.string.keep_edit_item),
        cancel = stringResource(R.string.keep_cancel),
        onCancel = onDismiss,
        confirm = stringResource(R.string.keep_save),
        canConfirm = name.isNotBlank() && !saving,
        onConfirm = ::save,
    ) {
        ListSection(header = null, modifier = Modifier.padding(horizontal = 16.dp)) {
            ListRow(hairline = true) {
                // Editing the name writes straight into nameState, the same holder a scan may
                // fill.
                StarlingsField(name, { name = it }, stringResource(R.string.keep_name))
            }
            Box {
                WorkLabeledRow(
                    label = stringResource(R.string.keep_kind),
                    value = kind.label,
                    onClick = { kindMenu = true },
                )
                DropdownMenu(
                    expanded = kindMenu,
                    onDismissRequest = { kindMenu = false },
                    containerColor = colors.elevated,
                ) {
                    // Kinds are listed in enum order, and the current one is drawn in the accent
                    // colour.
                    KeepItemKind.entries.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = option.label,
                                    color = if (option == kind) colors.accent else colors.primary,
                                    style = StarlingsType.body,
                                )
                            },
                            onClick = {
                                kind = option
                                kindMenu = false
                            },
                        )
                    }
                }
            }
        }

        ListSection(header = null, modifier = Modifier.padding(horizontal = 16.dp)) {
            ListRow(hairline = true) {
                StarlingsField(
                    value = body.username,
                    onValueChange = { body = body.copy(username = it) },
                    placeholder = stringResource(R.string.keep_username),
                )
            }
            ListRow(hairline = true) {
                // Only the label depends on kind: API_KEY shows "key", and every other kind shows
                // "password". The value stored is body.password either way.
                KeepSecretField(
                    label = stringResource(
                        if (kind == KeepItemKind.API_KEY) R.string.keep_key else R.string.keep_password,
                    ),
                    value = body.password,
                    onValueChange = { body = body.copy(password = it) },
                )
                Box {
                    KeepLinkButton(
                        text = stringResource(R.string.keep_generate),
                        icon = Icons.Outlined.AutoAwesome,
                        onClick = { generateMenu = true },
                    )
                    DropdownMenu(
                        expanded = generateMenu,
                        onDismissRequest = { generateMenu = false },
                        containerColor = colors.elevated,
                    ) {
                        KeepPasswordPreset.all.forEach { preset ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = preset.title,
                                        color = colors.primary,
                                        style = StarlingsType.body,
                                    )
                                },
                                onClick = {
                                    body = body.copy(
                                        password = KeepPasswordGenerator.generate(preset.options),
                                    )
                                    generateMenu = false
                                },
                            )
                        }
                    }
                }
            }
            ListRow(hairline = true) {
                StarlingsField(
                    value = body.url,
                    onValueChange = { body = body.copy(url = it) },
                    placeholder = stringResource(R.string.keep_url),
                    keyboardType = KeyboardType.Uri,
                )
            }
            ListRow {
                KeepSecretField(
                    label = stringResource(R.string.keep_totp_field),
                    value = body.totp,
                    onValueChange = { body = body.copy(totp = it) },
                )
                // Parsing runs again on every recomposition to give live feedback. save() applies
                // the same test and refuses to continue while it fails.
                if (body.totp.isNotEmpty() && KeepTOTP.parse(body.totp) == null) {
                    Text(
                        text = stringResource(R.string.keep_totp_invalid_hint),
                        color = colors.danger,
                        style = StarlingsType.footnote,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The scan button appears only on devices that report a camera. Import from
                    // photo is always offered.
                    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        KeepLinkButton(
                            text = stringResource(R.string.keep_scan_qr),
                            icon = Icons.Outlined.QrCodeScanner,
                            onClick = {
                                val granted = ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.CAMERA,
                                ) == PackageManager.PERMISSION_GRANTED
                                if (granted) {
                                    scanning = true
                                } else {
                                    cameraPermission.launch(Manifest.permission.CAMERA)
                                }
                            },
                        )
                    }
                    KeepLinkButton(
                        text = stringResource(R.string.keep_from_photo),
                        icon = Icons.Outlined.Image,
                        onClick = {
                            photoPicker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                    )
                }
                // The hint keeps the outcome of the last scan or photo import until the next one
                // replaces it.
                hint?.let {
                    Text(
                        text = it,
                        color = colors.secondary,
                        style = StarlingsType.footnote,
                    )
                }
            }
        }

        ListSection(
            header = stringResource(R.string.keep_notes),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            ListRow {
                // The placeholder is empty because the section header already names this field.
                // contentDescription gives it an accessible label.
                StarlingsField(
                    value = body.notes,
                    onValueChange = { body = body.copy(notes = it) },
                    placeholder = "",
                    contentDescription = stringResource(R.string.keep_notes),
                    singleLine = false,
                    minLines = 12,
                )
            }
        }

        error?.let {
            // Errors from the TOTP check or from the session call appear below all the sections.
            Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
                KeepErrorText(it)
            }
        }
    }

    // The scanner is composed after the sheet, so it draws over it. onScan closes the scanner
    // before applying the text, so each opening delivers at most one result.
    if (scanning) {
        KeepQRScanner(
            onClose = { scanning = false },
            onScan = { text ->
                scanning = false
                applyScanned(text)
            },
        )
    }
}

/**
 * Parses text as an authenticator entry. On success it stores the parsed uri and sets the notice,
 * naming the issuer when one is present. It fills the name only when the name is blank and the
 * username only when it is empty, so typed values are never overwritten. For example, with issuer
 * "Mail", account "ann", a blank name and username "bob", the name becomes "Mail" and the username
 * stays "bob". If parsing fails, only the notice changes.
 */
internal fun keepItemEditorTook(
    context: Context,
    qrNotice: MutableState<String?>,
    body: MutableState<KeepItemBody>,
    name: MutableState<String>,
    text: String,
) {
    val totp = KeepTOTP.parse(text)
    if (totp != null) {
        body.value = body.value.copy(totp = totp.uri)
        qrNotice.value = totp.issuer?.let { context.getString(R.string.keep_qr_added_for, it) }
            ?: context.getString(R.string.keep_qr_added)
        if (name.value.isBlank()) {
            totp.issuer?.let { name.value = it }
        }
        if (body.value.username.isEmpty()) {
            // This reads body.value again after the totp write above, so the copy keeps the new
            // uri.
            totp.account?.let { body.value = body.value.copy(username = it) }
        }
    } else {
        qrNotice.value = context.getString(R.string.keep_qr_not_totp)
    }
}

/** A small icon-and-text button in the accent colour. */
@Composable
internal fun KeepLinkButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    val colors = Starlings.colors
    // The whole row, padding included, is the tap target, and it is announced as a button.
    Row(
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it already labels the button.
        Icon(imageVector = icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(18.dp))
        Text(text = text, color = colors.accent, style = StarlingsType.body)
    }
}
