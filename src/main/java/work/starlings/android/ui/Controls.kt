/*
 * Defines the shared controls that screens build from: buttons, a text field, a switch, cards,
 * list sections and rows, headers, notices and badges. Each composable reads its colours from
 * Starlings.colors and its sizes, radii, spacing and type from the Starlings tokens, so changing a
 * token restyles every control that uses it. FilledButton and BorderedButton only choose a fill,
 * ink, border and height, then pass them to the private ButtonShell, which owns layout, fade and
 * click handling. Many parameters are aliases whose defaults chain to an earlier parameter, and
 * the last name in each chain is the one actually read. Pressed looks come from remembered
 * interaction sources instead of ripples.
 */
package work.starlings.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Buttons, fields, a switch and a card — the small vocabulary the rest of the UI assembles from.

private const val DISABLED_ALPHA = 0.45f

/** A rounded rectangle in the given radius, named once instead of spelled at each call site. */
private fun cornerShape(radius: Dp): RoundedCornerShape = RoundedCornerShape(radius)

/**
 * The material floating surfaces rest on: lays the tinted fallback fill in the given shape
 * under the content.
 */
fun Modifier.floatingGlass(fallback: Color, shape: Shape): Modifier =
    this.background(fallback, shape)

/**
 * The filled call-to-action.
 *
 * Pressing switches to the pressed accent rather than playing a ripple.
 */
@Composable
fun FilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    compact: Boolean = false,
    leadingIcon: ImageVector? = icon,
    trailingIcon: ImageVector? = null,
) {
    // Colours are read on each recomposition, so a theme change reaches the button without extra
    // state.
    val colors = Starlings.colors
    // Remembered so the same source survives recomposition; a fresh source each time would lose
    // the press in progress and the pressed fill would never show.
    val source = remember { MutableInteractionSource() }
    // The shell's clickable emits press interactions into this source, and this state recomposes
    // the button with the pressed accent while the finger is down.
    val pressed by source.collectIsPressedAsState()

    // No minHeight is passed, so the shell's default applies: StarlingsSize.compact when compact,
    // otherwise StarlingsSize.filled. leadingIcon defaults to icon, so a caller that passes both
    // gets leadingIcon.
    ButtonShell(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        icon = leadingIcon,
        compact = compact,
        source = source,
        fill = if (pressed) colors.accentPressed else colors.accent,
        ink = colors.accentInk,
        border = null,
        trailingIcon = trailingIcon,
    )
}

/**
 * The quieter foil to [FilledButton] — an elevated fill with a hairline rim, dimmed while pressed.
 * A [prominent] one takes the accent rim, a [destructive] one the danger ink.
 */
@Composable
fun BorderedButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    compact: Boolean = false,
    foreground: Color? = null,
    label: String = text,
    title: String = label,
    leadingIcon: ImageVector? = icon,
    destructive: Boolean = false,
    prominent: Boolean = false,
    fullWidth: Boolean = !compact,
) {
    // The same press tracking as FilledButton, but here the press only lowers the elevated fill's
    // alpha.
    val colors = Starlings.colors
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()

    // The shown text is title, which defaults to label, which defaults to text, so the most
    // specific name a caller sets wins. Ink precedence: an explicit foreground beats destructive,
    // so destructive with a foreground draws in the foreground colour. No trailing icon is
    // forwarded.
    ButtonShell(
        text = title,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        icon = leadingIcon,
        compact = compact,
        source = source,
        fill = colors.elevated.copy(alpha = if (pressed) 0.7f else 1f),
        ink = foreground ?: if (destructive) colors.danger else colors.primary,
        border = if (prominent) colors.accent else colors.border,
        minHeight = if (compact) StarlingsSize.compact else StarlingsSize.bordered,
        fullWidth = fullWidth,
    )
}

/**
 * The one capsule both buttons share, so their padding, optional leading glyph and disabled fade
 * stay the same.
 */
@Composable
private fun ButtonShell(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    icon: ImageVector?,
    compact: Boolean,
    source: MutableInteractionSource,
    fill: Color,
    ink: Color,
    border: Color?,
    minHeight: Dp = if (compact) StarlingsSize.compact else StarlingsSize.filled,
    fullWidth: Boolean = !compact,
    trailingIcon: ImageVector? = null,
) {
    // Both button kinds share the control radius, so their capsules always match.
    val shape = cornerShape(StarlingsRadius.control)
    // Compact buttons use a semibold subheadline; full-size ones use the headline style as it
    // stands.
    val style = if (compact) {
        StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold)
    } else {
        StarlingsType.headline
    }

    // Modifier order matters: alpha comes before background and border, so the disabled fade
    // covers the fill, rim and content together. The clickable comes after the fill but before the
    // padding, so the padded area is part of the hit target. indication is null, so the pressed
    // fill is the only press feedback. spacedBy with CenterHorizontally keeps the glyphs and text
    // centred when the row fills the width.
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = minHeight)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .background(fill, shape)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = if (compact) 14.dp else 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph has no description because the text beside it already names the button.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 16.dp else 18.dp),
                tint = ink,
            )
        }
        // One line only, so a long label is cut short instead of making the capsule taller.
        Text(text = text, color = ink, maxLines = 1, style = style)
        // The trailing glyph matches the leading one's size and ink; only FilledButton ever
        // supplies it.
        if (trailingIcon != null) {
            Icon(trailingIcon, contentDescription = null, modifier = Modifier.size(if (compact) 16.dp else 18.dp), tint = ink)
        }
    }
}

/**
 * The flat text button — no chrome of its own, only padding around the text for the hit area.
 */
@Composable
fun PlainButton(
    text: String,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    color: Color = Starlings.colors.secondary,
    /** [onClick] under the name a trailing lambda takes. */
    action: () -> Unit = onClick,
) {
    // action defaults to onClick and is the one wired up, so a trailing lambda and a named onClick
    // both work. Padding follows clickable, so the 12 by 10 dp margin is part of the hit area.
    Text(
        text = text,
        modifier = modifier
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = color,
        style = StarlingsType.body,
    )
}

/**
 * The shared rounded text field: a bordered panel with a placeholder (or, without one, the label)
 * shown while the value is empty. A field with more than one line to show is multi-line unless
 * told otherwise. Callers name some parameters differently; each alias defaults to the name
 * before it.
 */
@Composable
fun StarlingsField(
    value: String,
    onValueChange: (String) -> Unit = {},
    placeholder: String = "",
    modifier: Modifier = Modifier,
    label: String = placeholder,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    minLines: Int = 1,
    singleLine: Boolean = minLines <= 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    /** Extra space reserved at the trailing edge of the text. */
    trailingInset: Dp = 0.dp,
    onSearch: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    onChange: (String) -> Unit = onValueChange,
    contentDescription: String = label,
    accessibilityLabel: String = contentDescription,
    keyboard: KeyboardType = keyboardType,
    /** False keeps the keyboard from capitalising, whatever [capitalization] says. */
    autocapitalize: Boolean = true,
    minHeight: Dp = StarlingsSize.field,
    height: Dp = minHeight,
) {
    // Colours and the field radius are read here and shared by the fill, rim and cursor below.
    val colors = Starlings.colors
    val shape = cornerShape(StarlingsRadius.field)

    // The chained defaults resolve as: onChange to onValueChange, keyboard to keyboardType, height
    // to minHeight, and accessibilityLabel to contentDescription to label to placeholder. For
    // example, minLines = 3 gives singleLine false and maxLines Int.MAX_VALUE. An explicit
    // singleLine = true forces both line limits back to 1, whatever minLines says. Autocorrect is
    // always off.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .background(colors.field, shape)
            .border(1.dp, colors.border, shape)
            // The label names the field for screen readers.
            .semantics(mergeDescendants = false) { this.contentDescription = accessibilityLabel },
        textStyle = StarlingsType.body.copy(color = colors.primary),
        keyboardOptions = KeyboardOptions(
            capitalization = if (autocapitalize) capitalization else KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = keyboard,
            // A search or done action on the keyboard only when there is one to run.
            imeAction = when {
                // Search takes priority: a field given both onSearch and onDone shows the search
                // key, and its onDone is never called from the keyboard.
                onSearch != null -> ImeAction.Search
                // Done appears only when there is no onSearch; with neither, the keyboard keeps
                // its default action and both callbacks do nothing.
                onDone != null -> ImeAction.Done
                else -> ImeAction.Default
            },
        ),
        keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }, onDone = { onDone?.invoke() }),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        minLines = if (singleLine) 1 else minLines,
        // The cursor takes the accent colour.
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.padding(
                    start = StarlingsSpacing.fieldInset,
                    end = StarlingsSpacing.fieldInset + trailingInset,
                    top = 13.dp,
                    bottom = 13.dp,
                ),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is shown only while the value is empty and disappears with the first
                // character typed.
                if (value.isEmpty()) {
                    // label defaults to placeholder, so this falls back to label only when the
                    // caller set a label without a placeholder; if both are empty the hint is
                    // blank.
                    Text(
                        text = placeholder.ifEmpty { label },
                        color = colors.secondary.copy(alpha = 0.7f),
                        maxLines = 1,
                        style = StarlingsType.body,
                    )
                }
                // The inner field is drawn after the hint in the same start-aligned Box, so the
                // cursor and typed text sit on top of the hint.
                inner()
            }
        },
    )
}

/**
 * A labelled switch laid out the way the row around it is — label filling, the toggle at the
 * trailing edge — drawn as our own pill and dot.
 */
@Composable
fun StarlingsToggle(
    label: String = "",
    on: Boolean = false,
    onChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    title: String = label,
    checked: Boolean = on,
    onCheckedChange: (Boolean) -> Unit = onChange,
) {
    // The switch keeps no state of its own: checked comes from the caller, who must update it from
    // onCheckedChange or the pill will not move.
    val colors = Starlings.colors

    // title, checked and onCheckedChange are the names read, defaulting to label, on and onChange.
    // A tap on any part of the row reports the opposite of the current value, and a disabled row
    // fades and ignores taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .clickable(enabled = enabled, role = Role.Switch, onClick = { onCheckedChange(!checked) })
            .padding(vertical = 6.dp)
            .clearAndSetSemantics {
                // The label Text's own semantics are cleared, so the row is announced once, under
                // this title.
                contentDescription = title
                // The Switch role is set again here, inside the replaced semantics, so screen
                // readers still announce the control as a switch.
                role = Role.Switch
                // The announced state comes from checked alone; the strings are fixed and are not
                // localised here.
                stateDescription = if (checked) "On" else "Off"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f makes the label take the remaining width, which pushes the pill to the
        // trailing edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colors.primary,
            style = StarlingsType.body,
        )
        Spacer(Modifier.width(12.dp))
        // The pill's fill and the thumb's side both follow checked: accent with the thumb at the
        // end when on, secondary with the thumb at the start when off. The 2 dp padding keeps the
        // thumb inside the pill's rim.
        Box(
            modifier = Modifier
                .size(width = StarlingsSize.toggleWidth, height = StarlingsSize.toggleHeight)
                .background(if (checked) colors.accent else colors.secondary, CircleShape)
                .padding(2.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // The thumb is always white, whatever the theme colours are.
            Box(
                modifier = Modifier
                    .size(StarlingsSize.toggleThumb)
                    .background(Color.White, CircleShape),
            )
        }
    }
}

/** A bordered card column. */
@Composable
fun StarlingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Starlings.colors
    val shape = cornerShape(StarlingsRadius.card)

    // Unlike Card, this always fills the width and uses the card radius; the padding comes after
    // background and border, so it insets the content but not the rim.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.panel, shape)
            .border(1.dp, colors.border, shape)
            .padding(StarlingsSpacing.card),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A bordered tile button with a glyph over its title. */
@Composable
fun MediaButton(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = title,
) {
    val colors = Starlings.colors
    val shape = cornerShape(StarlingsRadius.control)
    // A remembered source, for the same reason as in the buttons, drives the dimmed fill while the
    // tile is pressed.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()

    // The tile sizes to its content and has no width rule of its own, so callers set its width
    // through modifier.
    Column(
        modifier = modifier
            .heightIn(min = StarlingsSize.mediaButton)
            .background(colors.elevated.copy(alpha = if (pressed) 0.7f else 1f), shape)
            .border(1.dp, colors.border, shape)
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                // The screen-reader name is label, which defaults to title; the icon and the
                // visible text are removed from the semantics tree.
                contentDescription = label
                role = Role.Button
            }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph is undescribed because the tile's label stands for the whole control.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.primary)
        Text(
            text = title,
            color = colors.primary,
            style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * A call control — a glyph over a word, a danger-coloured tile when [danger] is set, and a count
 * badge when [badge] is positive.
 */
@Composable
fun CallControl(
    icon: ImageVector,
    title: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    badge: Int = 0,
) {
    val colors = Starlings.colors
    val shape = cornerShape(StarlingsRadius.control)
    // The press state only drives the alpha of the tile fill below.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()

    // Color.copy(alpha =) replaces the colour's own alpha instead of multiplying it, so a pressed
    // tile is drawn at exactly 0.75 alpha and an unpressed one at full alpha. The danger fill
    // replaces the elevated fill; it is not laid over it.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .heightIn(min = StarlingsSize.callControl)
            .floatingGlass(
                (if (danger) colors.danger else colors.elevated).copy(alpha = if (pressed) 0.75f else 1f),
                shape,
            )
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                // The spoken label is separate from the visible title, so a short word on the tile
                // can be read out as a longer phrase.
                contentDescription = label
                role = Role.Button
            },
    ) {
        // The column is centred in the Box, and the badge below is drawn over it in the same Box.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The untinted glyph takes the provided content colour, matching the word beneath it.
            CompositionLocalProvider(LocalContentColor provides colors.primary) {
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp))
                // The title is coloured explicitly, so it does not rely on the provided content
                // colour the glyph uses.
                Text(text = title, color = colors.primary, maxLines = 1, style = StarlingsType.caption2)
            }
        }
        // Only positive counts show a badge; zero and negative values show nothing.
        if (badge > 0) {
            // The badge is pinned to the top-end corner and nudged 6 dp inward and 4 dp down, so
            // it stays inside the tile's bounds.
            CountBadge(
                count = badge,
                modifier = Modifier.align(Alignment.TopEnd).offset(x = (-6).dp, y = 4.dp),
            )
        }
    }
}

/** A small round count, shown as "99+" above 99 and hidden from screen readers. */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    val colors = Starlings.colors
    // For example, 5 shows "5", 99 shows "99" and 100 shows "99+". This check does not filter out
    // zero or negative counts; CallControl does that before calling.
    Text(
        text = if (count > 99) "99+" else count.toString(),
        modifier = modifier
            .clearAndSetSemantics { }
            .defaultMinSize(minWidth = 20.dp, minHeight = 20.dp)
            .background(colors.primary, CircleShape)
            .padding(horizontal = 4.dp, vertical = 3.dp),
        color = colors.canvas,
        style = StarlingsType.caption2.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
    )
}

/**
 * A round header button — a circled glyph with the label a screen reader hears, since the glyph
 * alone has no name.
 */
@Composable
fun HeaderCircleButton(
    icon: ImageVector,
    label: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = label,
) {
    val colors = Starlings.colors
    // The circle has a fixed size, so the 20 dp glyph is centred with room left around it.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(StarlingsSize.headerCircle)
            .background(colors.elevated, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                // contentDescription defaults to label; if both are empty the button is announced
                // with no name.
                this.contentDescription = contentDescription
                role = Role.Button
            },
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.primary)
    }
}

/**
 * A tinted notice strip with an optional leading icon and an optional dismiss at its trailing edge.
 */
@Composable
fun NoticeRow(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    dismiss: String? = null,
    onDismiss: (() -> Unit)? = null,
) {
    // The strip uses the panel colour and the control radius, so it matches the buttons' corners.
    val colors = Starlings.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.panel, cornerShape(StarlingsRadius.control))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.primary)
        }
        // Weight 1f lets the message wrap in the middle and keeps the dismiss text at the trailing
        // edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.primary,
            style = StarlingsType.callout,
        )
        // The dismiss text needs both a label and a callback; if either is missing, nothing is
        // drawn and the strip cannot be dismissed.
        if (dismiss != null && onDismiss != null) {
            Text(
                text = dismiss,
                modifier = Modifier.clickable(role = Role.Button, onClick = onDismiss).padding(4.dp),
                color = colors.primary,
                style = StarlingsType.callout.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * A sheet's title bar: the title centred and a done button at the trailing edge.
 */
@Composable
fun SheetHeader(
    title: String,
    done: String = "",
    onDone: () -> Unit = {},
    modifier: Modifier = Modifier,
    trailingLabel: String = done,
    closeLabel: String = trailingLabel,
    action: String = closeLabel,
    onDismiss: () -> Unit = onDone,
    onClose: () -> Unit = onDismiss,
    onAction: () -> Unit = onClose,
) {
    val colors = Starlings.colors
    // A Box is used instead of a Row, so the title is centred on the full width, not on the space
    // left beside the button.
    Box(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = colors.primary,
            style = StarlingsType.headline,
        )
        // The label and the handler come from the last names in two alias chains: action goes back
        // through closeLabel and trailingLabel to done, and onAction goes back through onClose and
        // onDismiss to onDone. The background is set before clickable and padding, so the whole
        // accent pill is the hit target.
        Text(
            text = action,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .background(colors.accent, CircleShape)
                .clickable(role = Role.Button, onClick = onAction)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.accentInk,
            style = StarlingsType.headline,
        )
    }
}

/** A panel of rows under an optional header. */
@Composable
fun ListSection(
    header: String? = null,
    modifier: Modifier = Modifier,
    title: String? = header,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Starlings.colors
    Column(modifier = modifier.fillMaxWidth()) {
        // title defaults to header; null hides the header line, while an empty string still adds
        // its padding.
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
                color = colors.secondary,
                style = StarlingsType.footnote,
            )
        }
        // Rows share one panel background with the field radius, so the section reads as a single
        // rounded block.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.panel, cornerShape(StarlingsRadius.field)),
            content = content,
        )
    }
}

/**
 * One row in a [ListSection], followed by a hairline rule when [divider] (or an alias of it) is
 * set. A [selected] row takes the selected fill.
 */
@Composable
fun ListRow(
    modifier: Modifier = Modifier,
    divider: Boolean = false,
    withDivider: Boolean = divider,
    hairline: Boolean = withDivider,
    hasDivider: Boolean = hairline,
    divided: Boolean = hasDivider,
    showDivider: Boolean = divided,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Starlings.colors
    // Only showDivider is read; it is the end of the alias chain divider, withDivider, hairline,
    // hasDivider, divided. The selected fill is applied before the padding, so it covers the whole
    // row.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(colors.selected) else Modifier)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
    // The rule is emitted after the row's Column, not inside it, so in a ListSection it sits in
    // the panel's column, outside the row's padding and its selected fill.
    if (showDivider) {
        // The 16 dp start inset matches the row's horizontal padding, so the rule lines up with
        // the row text.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 1.dp,
            color = colors.border,
        )
    }
}

/** A small caption with an optional leading glyph. */
@Composable
fun CaptionLabel(text: String, icon: ImageVector? = null, color: Color = Starlings.colors.secondary, tint: Color = color) {
    // tint defaults to color and is what both the glyph and the text use, so passing tint
    // overrides color for the whole caption.
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
        }
        Text(text = text, color = tint, style = StarlingsType.caption)
    }
}

/** A bordered panel column in the given corner [radius]. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    radius: Dp = StarlingsRadius.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Starlings.colors
    val shape = cornerShape(radius)
    // Unlike StarlingsCard, this does not fill the width and takes its corner radius from the
    // caller.
    Column(
        modifier = modifier
            .background(colors.panel, shape)
            .border(1.dp, colors.border, shape)
            .padding(StarlingsSpacing.card),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A pushed page's header: a leading control, the title, and trailing controls. */
@Composable
fun SubPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The 52 dp minimum height keeps the header the same height whether or not it has controls.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        // Weight 1f gives the title all the space the leading and trailing controls leave, and one
        // line keeps a long title from making the header taller.
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = Starlings.colors.primary,
            maxLines = 1,
            style = StarlingsType.headline,
        )
        trailing?.invoke()
    }
}

/** The screen's main call to action: a [FilledButton]. */
@Composable
fun StarlingsPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Arguments are passed by position to text, onClick and modifier, so the button is always
    // enabled, full-size and without an icon.
    FilledButton(text, onClick, modifier)
}
