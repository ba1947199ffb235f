/*
 * Draws the call screen's small controls: a signal-bar quality badge, a chevron rail that opens a
 * device dropdown, a plain menu heading, a workspace row with a trailing action or busy dots, and
 * a confirmation dialog for ending a call for everyone. Every piece reads its colours from
 * Starlings.colors and its text styles from StarlingsType, so they follow one palette. Each
 * clickable or labelled piece uses clearAndSetSemantics, so assistive tools read one
 * caller-supplied label instead of the parts inside. The only state held here is the dropdown's
 * open flag in DeviceChooser; the other composables take all values from the caller.
 */
package work.starlings.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import work.starlings.android.CallQuality

/**
 * Number of bars drawn. It is also passed to litBars, so the lit count is on the same scale as the
 * drawing loop.
 */
private const val BARS = 4

/** A small glass badge showing the call quality as signal bars. */
@Composable
fun QualityBadge(
    quality: CallQuality,
    label: String,
    modifier: Modifier = Modifier,
    small: Boolean = false,
) {
    val dim = Starlings.colors
    // On a weak call the lit bars take the danger colour; unlit bars always use translucent white.
    val fill = if (quality.isWeak) dim.danger else Color.White
    val empty = Color.White.copy(alpha = 0.3f)
    // Bars whose index is below this count are filled, so 0 draws all bars empty.
    val lit = quality.litBars(BARS)
    Box(
        modifier
            .size(24.dp)
            .floatingGlass(
                Color.Black.copy(alpha = 0.68f),
                RoundedCornerShape(6.dp),
            )
            .clearAndSetSemantics {
                // The canvas is dropped from the accessibility tree, so this label is the badge's
                // only description.
                contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(if (small) 11.dp else 12.dp)) {
            // Bars grow in height left to right; the first `lit` bars are filled.
            val gap = size.width * 0.12f
            // The bars and gaps fill the width exactly. At a 12dp canvas the gap is 1.44 and each
            // bar is (12 − 4.32) / 4 = 1.92, so 4 × 1.92 + 3 × 1.44 = 12.
            val barWidth = (size.width - gap * (BARS - 1)) / BARS
            for (index in 0 until BARS) {
                // Bar heights step from a quarter of the height up to the full height. The top is
                // placed at size.height − barHeight, so all bars share the bottom edge.
                val barHeight = size.height * (index + 1) / BARS
                drawRoundRect(
                    color = if (index < lit) fill else empty,
                    topLeft = Offset(index * (barWidth + gap), size.height - barHeight),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(barWidth / 3f),
                )
            }
        }
    }
}

/** A chevron rail that opens a dropdown device menu. [content]
 *  receives a callback that dismisses the menu. */
@Composable
fun DeviceChooser(
    label: String,
    /// Height of the chevron rail.
    height: Dp,
    modifier: Modifier = Modifier,
    content: @Composable (dismiss: () -> Unit) -> Unit,
) {
    val dim = Starlings.colors
    // Held with remember, so the flag survives recomposition but starts closed each time the
    // chooser enters composition.
    val open = remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Only the end corners are rounded; the start corners stay square.
        Row(
            Modifier
                .width(26.dp)
                .height(height)
                .background(
                    dim.elevated,
                    RoundedCornerShape(
                        topStart = 0.dp,
                        topEnd = StarlingsRadius.control,
                        bottomEnd = StarlingsRadius.control,
                        bottomStart = 0.dp,
                    ),
                )
                .clickable(role = Role.Button) { open.value = true }
                .clearAndSetSemantics {
                    // clearAndSetSemantics also clears the role that clickable added, so the role
                    // is set again here or the rail would not be announced as a button.
                    contentDescription = label
                    role = Role.Button
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 1dp divider drawn along the rail's start edge.
            Box(Modifier.width(1.dp).height(30.dp).background(dim.border))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    Modifier.size(14.dp),
                    tint = dim.secondary,
                )
            }
        }
        // The menu is placed inside the enclosing Box, so it opens relative to the rail rather
        // than the screen.
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
        ) {
            // The lambda handed to content is the only way besides a dismiss request to close the
            // menu. An item that never calls it leaves the menu open after a choice.
            content { open.value = false }
        }
    }
}

/** A device menu's heading, drawn as plain text rather than a
 *  menu item. */
@Composable
fun MenuHeader(text: String) {
    // Plain Text, so the heading is not clickable like the menu's items.
    Text(
        text,
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.footnote,
    )
}

/** A tappable row with a leading mark, a name and detail, and a
 *  trailing action label or busy indicator. The row is not
 *  clickable while busy or disabled. */
@Composable
fun WorkspaceDoorRow(
    name: String,
    detail: String,
    action: String,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /// The leading mark; still gathering dots when absent.
    mark: (@Composable () -> Unit)? = null,
) {
    val dim = Starlings.colors
    val shape = RoundedCornerShape(StarlingsRadius.field)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(dim.elevated, shape)
            .border(1.dp, dim.border, shape)
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                // The action text is spoken even while busy, when the dots replace it on screen.
                contentDescription = "$name, $detail, $action"
                role = Role.Button
            }
            .alpha(
                if (enabled || busy) {
                    // Fully opaque while busy, even when disabled
                    1f
                } else {
                    // Dimmed only when disabled and not busy. Enabled gives 1, disabled and busy
                    // gives 1, and disabled and idle gives 0.5.
                    0.5f
                },
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no mark supplied, still gathering dots take the leading slot.
        mark?.invoke() ?: GatheringDotsView(24.dp, color = dim.primary, motion = GatheringDots.Motion.STILL)
        // Weight 1 takes the leftover width, keeping the trailing action at the end. Single-line
        // texts are cut off rather than wrapped.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                name,
                color = dim.primary,
                style = StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            Text(
                detail,
                color = dim.secondary,
                style = StarlingsType.caption2,
                maxLines = 1,
            )
        }
        // While busy, moving dots replace the action label. The click is already disabled by the
        // enabled && !busy check above.
        if (busy) {
            GatheringDotsView(18.dp, color = dim.secondary, motion = GatheringDots.Motion.BUSY)
        } else {
            Text(
                action,
                color = dim.primary,
                style = StarlingsType.footnote.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** A confirmation dialog for ending a call for everyone, with the
 *  confirm action styled as destructive. */
@Composable
fun EndForEveryoneDialog(
    title: String,
    message: String,
    confirm: String,
    cancel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dim = Starlings.colors
    // A tap outside the dialog or the back gesture calls onDismiss, the same as the cancel button.
    // Neither button hides the dialog; the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The danger colour marks confirm as the destructive choice.
                Text(confirm, color = dim.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(cancel, color = dim.primary) }
        },
        title = { Text(title, textAlign = TextAlign.Center, style = StarlingsType.headline) },
        text = { Text(message, style = StarlingsType.subheadline) },
        containerColor = dim.elevated,
        titleContentColor = dim.primary,
        textContentColor = dim.secondary,
    )
}
