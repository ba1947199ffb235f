/*
 * Provides formatting and lookup helpers, plus a Compose sheet for renaming a vault and changing
 * its icon. On entry the sheet loads the directory list and then a fresh copy of the vault detail
 * in one coroutine. Both loads fall back quietly to an empty list or to the initial detail. Edits
 * live in local name and icon state. Save goes through act, which sets busy and error around the
 * suspend call, so the button stays disabled while a request runs.
 */
package work.starlings.android.keep.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepSession
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.keep.KeepVaultMember
import work.starlings.android.ui.StarlingsField
import java.util.Locale

/**
 * Fixed list of twelve emoji strings to choose an icon from.
 */
internal val EMOJI_PALETTE = listOf(
    "\uD83D\uDCDA", "\uD83C\uDFAC", "\uD83C\uDFB5", "✈️", "\uD83D\uDCF8", "\uD83C\uDFAE",
    "\uD83D\uDCAA", "\uD83E\uDD57", "\uD83C\uDF31", "\uD83C\uDFE0", "\uD83D\uDC9C", "\uD83C\uDF89",
)

/**
 * Only an Ok result yields its value. Every other variant becomes null, so the failure detail is
 * lost to the caller.
 */
internal fun <T : Any, E : Any> KeepResult<T, E>.valueOrNull(): T? =
    (this as? KeepResult.Ok)?.value

internal fun isGuru(role: Role): Boolean = GURU_ROLES.contains(role)

/**
 * Maps a MIME type to one of four image types. For example, "image/jpg" becomes "image/jpeg",
 * while null or "image/gif" becomes "image/png".
 */
internal fun pickIconMime(mime: String?): String = when (mime) {
    "image/png", "image/jpeg", "image/webp", "image/svg+xml" -> mime
    "image/jpg" -> "image/jpeg"
    else -> "image/png"
}

/**
 * Null, zero and negative sizes give an empty string rather than "0 B".
 */
internal fun formatBytes(n: Long?): String {
    if (n == null || n <= 0) return ""
    val units = arrayOf("B", "KB", "MB", "GB")
    var v = n.toDouble()
    var i = 0
    // Divides by 1024 until the value drops below 1024 or the unit reaches GB. For example, 1536
    // gives 1.5 KB, and 2048000 gives about 1.95, shown as 2.0 MB.
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    // Values below 10 keep one decimal and larger ones none, so 10240 shows as "10 KB".
    val digits = if (v < 10) 1 else 0
    // Uses the device locale, so the decimal separator can be a comma.
    return String.format(Locale.getDefault(), "%." + digits + "f %s", v, units[i])
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeepMembersSheet(
    session: KeepSession,
    vessel: String,
    initial: KeepVaultDetail,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onLeft: () -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf(initial) }
    // Recomputed on each recomposition from the current detail, so a reloaded detail can show or
    // hide Save.
    val canManage = detail.vault.myRole == Role.owner || detail.vault.myRole == Role.guru

    // Seeded once from the first detail. The later reload at composition start does not overwrite
    // these fields.
    var name by remember { mutableStateOf(detail.vault.name) }
    // Falls back to a fixed default when the vault has no icon.
    var icon by remember { mutableStateOf(detail.vault.icon ?: "\uD83D\uDCDA") }

    var directory by remember { mutableStateOf<List<KeepDirectoryEntry>>(emptyList()) }
    var addingHpk by remember { mutableStateOf<KeepDirectoryEntry?>(null) }
    var addingRole by remember { mutableStateOf(true) }

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    var changeMember by remember { mutableStateOf<KeepVaultMember?>(null) }

    var confirmDelete by remember { mutableStateOf(false) }

    // The Unit key runs this once when the sheet enters composition. The directory load finishes
    // before the vault load starts, and the empty handlers mean neither failure reaches the error
    // state.
    DisposableEffect(Unit) {
        scope.launch {
            attempt({}) { directory = session.listKeepDirectory().valueOrNull().orEmpty() }
            attempt({}) { detail = session.loadKeepVault(vessel).valueOrNull() ?: initial }
        }
        onDispose { }
    }

    // Marks the sheet busy, clears the last error and runs the block, recording any failure message.
    fun act(block: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            attempt({ error = it }) { block() }
            // Cleared after attempt returns, which re-enables Save whether the block succeeded or
            // failed.
            busy = false
        }
    }

    work.starlings.android.ui.WorkSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            work.starlings.android.ui.ListSection {
                work.starlings.android.ui.ListRow(Modifier, true) {
                    StarlingsField(
                        value = name,
                        onValueChange = { name = it },
                        label = stringResource(R.string.keep_name),
                    )
                }
                KeepIconPicker(value = icon, onChange = { icon = it })
                // The Save row is shown only to owners and gurus.
                if (canManage) {
                    work.starlings.android.ui.WorkActionRow(
                        label = stringResource(R.string.keep_save),
                        onClick = {
                            act {
                                // If the update yields no value, detail stays as it was, the
                                // result is recorded as the error and onSaved does not run.
                                val result = session.updateKeepVault(detail.vault.id, name, icon)
                                val updated = result.valueOrNull()
                                if (updated == null) {
                                    error = result.toString()
                                    return@act
                                }
                                // Replaces only the vault part of detail and keeps the rest of the
                                // loaded detail.
                                detail = detail.copy(vault = updated)
                                onSaved()
                            }
                        },
                        enabled = name.isNotBlank() && !busy,
                        primary = true,
                    )
                }
            }
        }
    }
}
