/*
 * Builds a Compose settings block from one remembered CoreAccess, reading its credential,
 * isLinking, errorMessage and needsCoreAccount on each composition and calling link or unlink from
 * row clicks. Whether a credential is present picks either the account rows or the connect
 * control. Any error message is appended after either branch, and a footer is drawn below the
 * section.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkLabeledRow

/**
 * Settings section for linking and unlinking a Starlings Core account.
 *
 * Renders nothing when Core access isn't available.
 */
@Composable
fun CoreSettingsSection() {
    val context = LocalContext.current
    // remember has no key, so the same CoreAccess instance is reused across recompositions of this
    // composable.
    val access = remember { CoreAccess.of(context) }
    // Returning here also skips the footer text, so nothing at all is drawn.
    if (!access.isAvailable()) return

    val c = Starlings.colors
    // link is launched in this composition-bound scope, so a link still running is cancelled once
    // the section leaves composition.
    val scope = rememberCoroutineScope()
    ListSection(stringResource(R.string.core_title)) {
        val credential = access.credential
        if (credential != null) {
            WorkLabeledRow(stringResource(R.string.core_account), credential.email)
            credential.expiry?.let { expiry ->
                WorkDivider()
                // MEDIUM date style gives only the date, with no time, localized and resolved in
                // the device's default zone.
                val formatted = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                    .withZone(ZoneId.systemDefault()).format(expiry)
                WorkLabeledRow(stringResource(R.string.core_expires), formatted)
            }
            WorkDivider()
            // Reconnect and disconnect are disabled while isLinking is true, so neither can start
            // while a link is already under way.
            WorkActionRow(
                stringResource(R.string.core_reconnect),
                onClick = { scope.launch { access.link() } },
                enabled = !access.isLinking,
            )
            WorkDivider()
            WorkActionRow(
                stringResource(R.string.core_disconnect),
                onClick = { access.unlink() },
                enabled = !access.isLinking,
                destructive = true,
            )
        } else {
            // Plain spinner in place of the connect row while linking.
            if (access.isLinking) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = c.secondary,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                    )
                }
            } else {
                WorkActionRow(
                    stringResource(R.string.core_connect),
                    onClick = { scope.launch { access.link() } },
                )
            }
        }

        // The error appears below whichever branch rendered. needsCoreAccount swaps the error
        // notice for a muted footnote row.
        access.errorMessage?.let { message ->
            WorkDivider()
            if (access.needsCoreAccount) {
                ListRow {
                    Text(message, style = StarlingsType.footnote, color = c.secondary)
                }
            } else {
                WorkErrorNotice(message)
            }
        }
    }
    // The footer sits outside ListSection, so it renders beneath the section's rows.
    Text(
        stringResource(R.string.core_settings_footer),
        style = StarlingsType.footnote,
        color = c.secondary,
        modifier = Modifier.padding(start = 16.dp, top = 6.dp),
    )
}
