package work.starlings.android.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import work.starlings.android.R
import work.starlings.android.UpdateRecommendation
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * The "a newer build is available" strip. It surfaces the recommendation from
 * [UpdateRecommendation], offers its update link when there is one, and honours a
 * dismissal until the given time. Renders nothing when the banner is not visible.
 */
@Composable
fun UpdateBanner(upgrade: UpdateRecommendation) {
    // Each flow is collected only while the lifecycle is at least STARTED, so a backgrounded
    // screen holds no collectors.
    val visible by upgrade.visible.collectAsStateWithLifecycle()
    val updateUrl by upgrade.updateUrl.collectAsStateWithLifecycle()
    val dismissedUntil by upgrade.dismissedUntil.collectAsStateWithLifecycle()

    // A dismissal is "until" a timestamp. When that window lapses, re-poll so
    // the banner can return on its own.
    LaunchedEffect(dismissedUntil) {
        // A null dismissal starts no timer. Keying on dismissedUntil cancels any earlier wait when
        // the time changes.
        val until = dismissedUntil ?: return@LaunchedEffect
        // A time already past refreshes at once: until five seconds ahead waits 5000 ms, until in
        // the past waits 0.
        delay((until - System.currentTimeMillis()).coerceAtLeast(0))
        upgrade.refresh()
    }

    // The effect sits above this return so the timer keeps running while the banner is hidden;
    // below it, the wait would be cancelled.
    if (!visible) return
    val colors = Starlings.colors
    val uriHandler = LocalUriHandler.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.panel)
            .padding(start = 16.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // No content description, since the message text beside it already says the same thing.
        Icon(Icons.Filled.ArrowCircleDown, null, Modifier.size(20.dp), tint = colors.primary)
        Text(
            stringResource(R.string.update_banner_message),
            style = StarlingsType.callout,
            color = colors.primary,
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
        )
        // The action button appears only when a link exists; the message and dismiss button always
        // show.
        updateUrl?.let { url ->
            TextButton(onClick = {
                // A malformed link must not crash the app; there is nothing to recover into.
                runCatching { uriHandler.openUri(url) }
            }) { Text(stringResource(R.string.update_banner_action), color = colors.primary) }
        }
        IconButton(onClick = upgrade::dismiss) {
            Icon(Icons.Filled.Close, stringResource(R.string.dismiss), Modifier.size(18.dp), tint = colors.secondary)
        }
    }
}
