/*
 * Shared Compose pieces and helpers for the keep screens. They cover a centred gate screen, a
 * button that runs a suspend action, a masked secret field with a reveal toggle, an icon picker,
 * icon lookups, timestamp formatting and a sensitive clipboard copy. The picker and vaultIcon both
 * pass names through KeepVaultIcon.symbol before comparing or mapping, so stored icon names and
 * tiles resolve the same way. The composables take their values from the caller and report changes
 * through callbacks. Only transient UI flags, such as busy and revealed, live in remembered state.
 */
package work.starlings.android.keep.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.filled.Key as FilledKey
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.StarlingsClock
import work.starlings.android.keep.KeepItemKind
import work.starlings.android.keep.KeepVaultIcon
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsSize
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsType

/**
 * Fills the screen with the canvas colour and scrolls vertically, so the centred column stays
 * reachable when its content is taller than the screen. The column is capped at 420dp wide, and
 * the caller's actions slot is drawn last, below the message.
 */
@Composable
fun KeepGate(
    title: String,
    message: String,
    actions: @Composable () -> Unit,
) {
    val colors = Starlings.colors
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative only, so contentDescription is null and screen readers read just the
            // title and message.
            Icon(
                Icons.Filled.FilledKey,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = colors.secondary,
            )
            Text(title, color = colors.primary, style = StarlingsType.title2)
            Text(
                text = message,
                color = colors.secondary,
                style = StarlingsType.callout,
                textAlign = TextAlign.Center,
            )
            actions()
        }
    }
}

/**
 * Runs the suspend onClick in a scope tied to this composable's place in composition. While it
 * runs, isBusy disables the button and overlays a spinner, so one button never runs two actions at
 * once.
 */
@Composable
fun KeepAsyncButton(
    label: String,
    primary: Boolean = true,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    compact: Boolean = true,
    onClick: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var isBusy by remember { mutableStateOf(false) }
    // Keyed on scope and onClick, so passing a new lambda rebuilds the handler. isBusy is
    // delegated state, so the handler reads its current value at tap time, not a captured copy.
    val click = remember(scope, onClick) {
        {
            // isBusy is set synchronously, before launching. A second tap in the same frame,
            // before recomposition disables the button, sees true and returns: two quick taps run
            // onClick once.
            if (!isBusy) {
                isBusy = true
                scope.launch {
                    try {
                        onClick()
                    } finally {
                        isBusy = false
                    }
                }
            }
        }
    }
    Box(contentAlignment = Alignment.Center) {
        if (primary) {
            FilledButton(
                label,
                click,
                enabled = enabled && !isBusy,
                icon = icon,
                compact = compact,
            )
        } else {
            BorderedButton(
                label,
                click,
                enabled = enabled && !isBusy,
                icon = icon,
                compact = compact,
            )
        }
        // Drawn centred over the button inside the same Box.
        if (isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Starlings.colors.secondary,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Controlled single-line secret input. The caller owns value and updates it through onValueChange;
 * only the revealed flag is local.
 */
@Composable
fun KeepSecretField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    val colors = Starlings.colors
    // Not keyed on value or label, so revealing survives edits. It starts hidden each time the
    // field enters composition.
    var visible by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(StarlingsRadius.field)
    // One shape is used for both fill and border. The end padding is small because the reveal
    // control supplies its own 40dp target. While hidden, the text field masks input and asks for
    // a Password keyboard; once revealed it uses Ascii. Autocorrect is off in both states. The IME
    // shows Done only when onDone is given; otherwise the action is Default and the Done handler
    // does nothing.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = StarlingsSize.field)
            .background(colors.field, shape)
            .border(1.dp, colors.border, shape)
            .padding(start = StarlingsSpacing.fieldInset, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field's accessible name comes from the label because the placeholder text disappears
        // as soon as anything is typed.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 13.dp)
                .semantics { contentDescription = label },
            textStyle = StarlingsType.body.copy(color = colors.primary),
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = if (visible) KeyboardType.Ascii else KeyboardType.Password,
                imeAction = if (onDone == null) ImeAction.Default else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            singleLine = true,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder appears only while value is empty. It sits in the same Box
                    // beneath inner(), so the cursor and typed text draw over it.
                    if (value.isEmpty()) {
                        Text(
                            label,
                            color = colors.secondary.copy(alpha = 0.7f),
                            style = StarlingsType.body,
                            maxLines = 1,
                        )
                    }
                    inner()
                }
            },
        )
        // The label is formatted into the show or hide string. The string is resolved on each
        // recomposition, so the spoken action flips with visible.
        val revealDescription = stringResource(
            if (visible) R.string.keep_hide_field else R.string.keep_show_field,
            label,
        )
        // clearAndSetSemantics drops the child icon's and clickable's own semantics and exposes
        // one button node described by revealDescription.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable(role = Role.Button) { visible = !visible }
                .clearAndSetSemantics {
                    contentDescription = revealDescription
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // Shows VisibilityOff while revealed and Visibility while hidden. The description
            // comes from the parent Box.
            Icon(
                imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                contentDescription = null,
                tint = colors.secondary,
            )
        }
    }
}

/**
 * Stateless wrapping grid with one tile per KeepVaultIcon.choices entry; the selection changes
 * only after the caller passes back a new icon. Tapping "lock.square.stack" reports null, so with
 * icon "cloud" that tap calls onChange(null).
 */
@Composable
fun KeepIconPicker(
    icon: String?,
    onChange: (String?) -> Unit,
) {
    val colors = Starlings.colors
    val shape = RoundedCornerShape(StarlingsRadius.field)
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (choice in KeepVaultIcon.choices) {
            // A tile is selected when its choice equals the normalised current icon, not the raw
            // stored string.
            val selected = KeepVaultIcon.symbol(icon) == choice
            // A selected tile is filled with accent and has no border; the others use the field
            // colour with a 1dp border. The semantics give the raw choice string as the
            // description, plus a radio role and the selected state.
            Box(
                modifier = Modifier
                    .size(44.dp, 40.dp)
                    .background(if (selected) colors.accent else colors.field, shape)
                    .then(
                        if (selected) Modifier else Modifier.border(1.dp, colors.border, shape)
                    )
                    .clickable(role = Role.RadioButton) {
                        // The default symbol is stored as no icon.
                        onChange(if (choice == "lock.square.stack") null else choice)
                    }
                    .semantics { contentDescription = choice; role = Role.RadioButton; this.selected = selected },
                contentAlignment = Alignment.Center,
            ) {
                // Tinted accentInk on the accent fill, secondary otherwise.
                Icon(
                    vaultIcon(choice),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (selected) colors.accentInk else colors.secondary,
                )
            }
        }
    }
}

/**
 * Normalises name through KeepVaultIcon.symbol, then maps known symbol strings to outlined
 * Material icons. Any symbol not listed, "lock.square.stack" among them, falls to Lock.
 */
fun vaultIcon(name: String?): ImageVector = when (KeepVaultIcon.symbol(name)) {
    "antenna.radiowaves.left.and.right" -> Icons.Outlined.CellTower
    "banknote" -> Icons.Outlined.Payments
    "cart" -> Icons.Outlined.ShoppingCart
    "cloud" -> Icons.Outlined.Cloud
    "creditcard" -> Icons.Outlined.CreditCard
    "building.2" -> Icons.Outlined.Business
    "envelope" -> Icons.Outlined.Email
    "folder" -> Icons.Outlined.Folder
    "globe" -> Icons.Outlined.Public
    "key" -> Icons.Outlined.Key
    "megaphone" -> Icons.Outlined.Campaign
    "person.2" -> Icons.Outlined.Group
    "server.rack" -> Icons.Outlined.Dns
    "shippingbox" -> Icons.Outlined.Inventory2
    "terminal" -> Icons.Outlined.Terminal
    else -> Icons.Outlined.Lock
}

/**
 * The when has no else branch, so as an expression it must cover every KeepItemKind value; a new
 * kind needs a branch here before this compiles. OTHER shares Lock with vaultIcon's fallback.
 */
fun kindIcon(kind: KeepItemKind): ImageVector = when (kind) {
    KeepItemKind.API_KEY -> Icons.Outlined.Key
    KeepItemKind.DATABASE -> Icons.Outlined.Storage
    KeepItemKind.LOGIN -> Icons.Outlined.Person
    KeepItemKind.OTHER -> Icons.Outlined.Lock
    KeepItemKind.NOTE -> Icons.AutoMirrored.Outlined.Notes
    KeepItemKind.SSH_KEY -> Icons.Outlined.Terminal
}

/**
 * Parses an Instant.parse string and formats it with StarlingsClock.dateTime. Any failure, from
 * parsing or from formatting, returns the input unchanged; "yesterday" or an empty string comes
 * back as given.
 */
fun keepWhen(iso: String): String = runCatching {
    StarlingsClock.dateTime(Instant.parse(iso))
}.getOrDefault(iso)

/**
 * The label becomes the clip's label, and the value is copied as plain text.
 */
fun copySecret(context: Context, label: String, value: String) {
    val clip = ClipData.newPlainText(label, value)
    // Flags the clip as sensitive so the system hides its preview.
    clip.description.extras = PersistableBundle().apply {
        // The extra is set on the clip's description before setPrimaryClip hands the clip to the
        // system.
        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
    }
    // If the clipboard service lookup returns null, nothing is copied and the caller is not told.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
}

/**
 * Null renders nothing, so callers can pass an optional error directly. An empty string still
 * composes an empty Text.
 */
@Composable
fun KeepErrorText(message: String?) {
    if (message == null) return
    Text(message, color = Starlings.colors.danger, style = StarlingsType.footnote)
}
