package work.starlings.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import work.starlings.android.R

const val TOAST_DEPTH_ROOT = 0
const val TOAST_DEPTH_SHELL = 1

/** Shows a toast through the shared [StarlingsToastCenter]. */
fun toast(text: String, tone: ToastTone = ToastTone.NEUTRAL, action: StarlingsToastCenter.Action? = null) {
    // Every call goes to the single shared center. Whichever host is topmost decides where the
    // toast appears.
    StarlingsToastCenter.shared.show(text, tone, action)
}

/**
 * Compose host for [StarlingsToastCenter]: a bottom glass capsule.
 *
 * Hosts register under a depth ([TOAST_DEPTH_ROOT], [TOAST_DEPTH_SHELL]); only the host at the
 * topmost registered depth shows the current toast. The capsule is rendered inside a [Popup]
 * positioned above the bottom edge.
 *
 * The enclosing [BoxWithConstraints] provides the width that bounds the capsule.
 */
@Composable
fun StarlingsToastHost(depth: Int, modifier: Modifier = Modifier) {
    val toasts = StarlingsToastCenter.shared
    // Register/unregister the tier so the center knows which hosts are composed.
    DisposableEffect(depth) {
        toasts.registerHost(depth)
        onDispose { toasts.unregisterHost(depth) }
    }
    val current by toasts.current.collectAsState()
    val hosts by toasts.hosts.collectAsState()
    // Only the topmost registered host shows the current toast.
    val item = current.takeIf { StarlingsToastCenter.topDepth(hosts) == depth }

    val reduceMotion = rememberReduceMotion()

    /* The last presented capsule stays in [shown] after dismissal so the exit animation
       can play; [visible] drives the enter/exit transition. */
    val visible = remember { MutableTransitionState(false) }
    val shown = remember { mutableStateOf<StarlingsToastCenter.Item?>(null) }

    LaunchedEffect(item) {
        // A null item leaves shown unchanged, so the exit animation still has the last capsule to
        // draw.
        if (item != null) shown.value = item
        visible.targetState = item != null
    }

    // Auto-dismiss the current toast after its duration.
    LaunchedEffect(current) {
        val id = current ?: return@LaunchedEffect
        delay(StarlingsToastCenter.duration(id))
        toasts.dismiss(id)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val presented = shown.value
        // currentState stays true until the exit animation finishes, so the popup remains composed
        // while it slides out.
        if (presented != null && (visible.currentState || visible.targetState)) {
            // For example, at a density of 2.75 this is 66 px.
            val bottomPx = with(LocalDensity.current) { 24.dp.roundToPx() }
            // The capsule sizes to its content but never exceeds the available width
            // minus 24 dp a side. [maxWidth] is the host's available width.
            val widthCap = (this.maxWidth - 48.dp).coerceAtLeast(0.dp)
            // Keyed on bottomPx so the Popup is not handed a new provider on every recomposition.
            val positioner = remember(bottomPx) { AboveBottomEdge(bottomPx) }
            Popup(
                popupPositionProvider = positioner,
                properties = PopupProperties(focusable = false),
            ) {
                AnimatedVisibility(
                    visibleState = visible,
                    // Reduce Motion swaps the slide for a plain fade.
                    enter = if (reduceMotion) fadeIn()
                    else slideInVertically(initialOffsetY = { it / 1 }) + fadeIn(),
                    exit = if (reduceMotion) fadeOut()
                    else slideOutVertically(targetOffsetY = { it / 1 }) + fadeOut(),
                ) {
                    ToastCapsule(
                        item = presented,
                        maxWidth = widthCap,
                        dismiss = { toasts.dismiss(presented) },
                    )
                }
            }
        }
    }
}

/**
 * `floatingGlass()` capsule + shadow. Dismisses on tap and is marked as a polite live region
 * so TalkBack announces it.
 */
@Composable
private fun ToastCapsule(
    item: StarlingsToastCenter.Item,
    maxWidth: Dp,
    dismiss: () -> Unit,
) {
    val colors = Starlings.colors
    // Content width capped at [maxWidth].
    val capsule = Modifier
        .widthIn(max = maxWidth)
        .shadow(
            elevation = 8.dp,
            shape = CircleShape,
            clip = false
        )
        .floatingGlass(
            colors.elevated,
            CircleShape,
        )
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = dismiss)
        .semantics { liveRegion = LiveRegionMode.Polite }
        .padding(horizontal = 14.dp, vertical = 8.dp)

    Row(capsule, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(
        12.dp)) {
        when (item.tone) {
            ToastTone.DANGER -> ToastErrorLine(this, item.text)
            ToastTone.NEUTRAL, ToastTone.SUCCESS -> {
                Text(
                    item.text,
                    modifier = Modifier.weight(1f),
                    style = StarlingsType.footnote.copy(fontWeight = FontWeight.Medium),
                    color = colors.primary,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                item.action?.let { action ->
                    Text(action.title,
                        Modifier.clickable(role = Role.Button) {
                            // The toast is dismissed before the action runs, so anything the
                            // action shows is not hidden by this capsule.
                            dismiss()
                            action.run()
                        },
                        style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.accent)
                }
            }
        }
    }
}

/**
 * Danger line with a copy button. Tapping the button copies the message to the clipboard;
 * its label switches to the copied state and reverts after 1.5 s.
 */
@Composable
private fun ToastErrorLine(row: RowScope, text: String) {
    val danger = Starlings.colors.danger
    val clipboard = LocalClipboardManager.current
    // Keyed on text, so a new error message starts with the uncopied label.
    val copied = remember(text) { mutableStateOf(false) }

    // Keyed on the flag, so tapping again while it is already true does not restart the 1.5 s
    // timer; the label reverts 1.5 s after the first tap.
    LaunchedEffect(copied.value) {
        if (copied.value) {
            delay(1500)
            copied.value = false
        }
    }

    row.run {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = StarlingsType.footnote,
            color = danger,
            textAlign = TextAlign.Center,
            softWrap = true,
        )
        val errorDescription = stringResource(R.string.sharesheet_copy_error)
        Text(
            text = stringResource(
                if (copied.value) {
                    R.string.sharesheet_copied
                } else {
                    R.string.sharesheet_copy
                }
            ),
            modifier = Modifier
                .clickable(role = Role.Button) {
                    clipboard.setText(AnnotatedString(text))
                    copied.value = true
                }
                .semantics { contentDescription = errorDescription },
            style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
            color = danger,
        )
    }
}
