/*
 * Shows a 32dp account icon that opens a settings sheet, either from a plain tap or from an
 * incoming request that names a page. Two saveable states drive it: whether the sheet is open and
 * which page it should start on. Both a tap and a request set these states, and the sheet is
 * composed only while open is true. Both sheet callbacks close it, and one also hands off to home
 * settings.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.Starlings

private val SIDEBAR_WIDTH = 220.dp

/**
 * Settings entry button with optional auto-open request.
 */
@Composable
fun SettingsButton(
    account: OwnerAccount,
    openHomeSettings: () -> Unit,
    modifier: Modifier = Modifier,
    request: SettingsRequest? = null,
) {
    // rememberSaveable keeps both values across configuration changes, so an open sheet stays open
    // at the same starting page.
    var open by rememberSaveable { mutableStateOf(false) }
    var initialPage by rememberSaveable { mutableStateOf<String?>(null) }
    val page = request?.page
    // Opens the sheet at the requested page and marks the request as handled.
    LaunchedEffect(page) {
        if (page != null) {
            initialPage = page
            open = true
            request?.taken()
        }
    }
    val title = stringResource(R.string.settings_title)
    Box(
        modifier = modifier
            .size(32.dp)
            .clickable(role = Role.Button) {
                // Clearing the page means a manual open never reuses a page left over from an
                // earlier request.
                initialPage = null
                open = true
            }
            .clearAndSetSemantics {
                contentDescription = title
                role = Role.Button
                onClick {
                    initialPage = null
                    open = true
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Starlings.colors.secondary,
        )
    }
    if (open) {
        SettingsSheet(
            account,
            {
                // The sheet closes first, then home settings opens.
                open = false
                openHomeSettings()
            },
            { open = false },
            initialPage,
        )
    }
}
