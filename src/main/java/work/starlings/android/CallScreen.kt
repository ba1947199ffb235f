/*
 * Builds the in-call screen from a CallSession: the session's ui flow supplies the tiles, device
 * state and banners, and its nullable meeting flow supplies chat, captions, reactions, hands and
 * notices. Every meeting-backed part is drawn or acts only while a meeting is present. The stage
 * places each tile by absolute offset and size in dp, using rectangles that StageLayout computes
 * from the space left over. Flags for the chat, captions, transcript, self-hiding and share layout
 * survive recreation through rememberSaveable, while the reaction palette, overflow menu and
 * background menu flags reset. Full-screen sheets for the transcript and chat are drawn last, so
 * they cover the stage and controls.
 */
package work.starlings.android

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.livekit.android.room.Room
import work.starlings.android.background.BackgroundMenu
import work.starlings.android.ui.CallControl
import work.starlings.android.ui.MenuHeader
import work.starlings.android.ui.NoticeRow
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.QualityBadge
import work.starlings.android.ui.StageGridBackground
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType

/** The in-call screen of a guest: the stage, the call's notices and the controls. */
@Composable
fun CallScreen(session: CallSession) = CallScreen(session, stringResource(R.string.leave), session::leave)

/**
 * The in-call screen. [leaveLabel] and [onLeave] name and run the leave control; [chrome] adds to
 * the top bar, [notice] sits under it and [menuItems] adds to the overflow menu (the host's parts).
 */
@Composable
fun CallScreen(
    session: CallSession,
    leaveLabel: String,
    onLeave: () -> Unit,
    chrome: @Composable RowScope.() -> Unit = {},
    notice: @Composable () -> Unit = {},
    menuItems: @Composable (tiles: List<Tile>, close: () -> Unit) -> Unit = { _, _ -> },
) {
    // Collected with the lifecycle, so the screen recomposes on each new ui state and stops
    // collecting while the screen is not at least started.
    val ui by session.ui.collectAsStateWithLifecycle()
    // May be null. Captions, reactions, the hand control, notices, chat and transcript all check
    // it, so they vanish or do nothing while it is null.
    val meeting = session.meeting.collectAsStateWithLifecycle().value
    val colors = Starlings.colors
    // Saveable flags survive configuration changes and process recreation. The plain remember
    // flags below start closed again after recreation.
    var chatOpen by rememberSaveable { mutableStateOf(false) }
    var captionsOn by rememberSaveable { mutableStateOf(false) }
    var transcriptOpen by rememberSaveable { mutableStateOf(false) }
    var selfHidden by rememberSaveable { mutableStateOf(false) }
    var layout by rememberSaveable { mutableStateOf(StageLayout.ScreenShareChoice.AUTOMATIC) }
    var reacting by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }
    var backgroundOpen by remember { mutableStateOf(false) }
    // The first local tile, or null when there is none, in which case the header shows no quality
    // badge.
    val local = ui.tiles.firstOrNull { it.isLocal }

    Box(Modifier.fillMaxSize().background(colors.canvas)) {
        StageGridBackground(Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.in_meeting), style = StarlingsType.headline, color = colors.primary)
                    // Screen shares are left out, so a participant who is sharing counts once:
                    // three tiles, one of them a share, give a count of two.
                    val count = ui.tiles.count { !it.screenShare }
                    Text(pluralStringResource(R.plurals.participants, count, count), style = StarlingsType.caption, color = colors.secondary)
                }
                // The header badge shows only the local participant's connection quality.
                local?.let { QualityBadge(it.quality, stringResource(R.string.quality_label, qualityText(it.quality))) }
                chrome()
            }
            // The caller's notice comes before the built-in reconnecting and audio banners.
            notice()
            if (ui.reconnecting) NoticeRow(stringResource(R.string.banner_reconnecting))
            if (ui.audioTaken) NoticeRow(stringResource(R.string.banner_audio_taken))
            // The meeting's notice flow is collected only while a meeting exists. A non-null text
            // shows a dismissible row that calls dismissNotice.
            meeting?.notice?.collectAsStateWithLifecycle()?.value?.let { text ->
                NoticeRow(text, dismiss = stringResource(R.string.close), onDismiss = meeting::dismissNotice)
            }
            // Weight gives the stage all the height the header, banners, captions and controls
            // leave free.
            Stage(ui.tiles, session.activeRoom, layout, selfHidden, Modifier.weight(1f).fillMaxWidth())
            // Both the toggle and a meeting are needed, and hiding from inside the captions clears
            // the same flag the overflow menu sets.
            if (captionsOn && meeting != null) Captions(meeting) { captionsOn = false }
            // Picking an emoji sends it and closes the palette in the same click.
            if (reacting && meeting != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Reactions.palette.forEach { emoji ->
                        PlainButton(emoji, { meeting.react(emoji); reacting = false }, Modifier.clickLabel(Reactions.labelResource.getValue(emoji)))
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // All seven controls share this weight, so they split the row evenly.
                val control = Modifier.weight(1f)
                val micLabel = stringResource(if (ui.micOn) R.string.mute else R.string.unmute)
                // The new value is the inverse of the session's reported state, so the icon and
                // label change only once the ui flow reports the new state.
                CallControl(if (ui.micOn) Icons.Filled.Mic else Icons.Filled.MicOff, micLabel, micLabel, { session.setMic(!ui.micOn) }, control)
                val cameraLabel = stringResource(if (ui.cameraOn) R.string.camera_turn_off else R.string.camera_turn_on)
                CallControl(if (ui.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, cameraLabel, cameraLabel, { session.setCamera(!ui.cameraOn) }, control)
                // Zero when there is no meeting. The accessibility label carries the count only
                // above zero.
                val unread = meeting?.unread?.collectAsStateWithLifecycle()?.value ?: 0
                CallControl(
                    Icons.AutoMirrored.Filled.Chat,
                    stringResource(R.string.chat),
                    if (unread > 0) stringResource(R.string.chat_unread, unread) else stringResource(R.string.chat),
                    { chatOpen = true },
                    control,
                    badge = unread,
                )
                CallControl(Icons.Filled.EmojiEmotions, stringResource(R.string.react), stringResource(R.string.react), { reacting = !reacting }, control)
                val handLabel = stringResource(if (ui.handRaised) R.string.hand_lower else R.string.hand_raise)
                // The hand control does nothing while the meeting is null.
                CallControl(Icons.Filled.PanTool, handLabel, handLabel, { meeting?.setHand(!ui.handRaised) }, control)
                // The Box anchors the dropdown to the More control.
                Box(control) {
                    CallControl(Icons.Filled.MoreHoriz, stringResource(R.string.more), stringResource(R.string.more), { moreOpen = true })
                    DropdownMenu(moreOpen, { moreOpen = false }) {
                        val close = { moreOpen = false }
                        // Flipping is offered only while the camera is on.
                        if (ui.cameraOn) MenuItem(stringResource(R.string.camera_flip)) { close(); session.flipCamera() }
                        if (session.backgroundEffectsSupported) MenuItem(stringResource(R.string.background)) { close(); backgroundOpen = true }
                        MenuItem(stringResource(if (captionsOn) R.string.captions_hide else R.string.captions)) { close(); captionsOn = !captionsOn }
                        MenuItem(stringResource(R.string.transcript)) { close(); transcriptOpen = true }
                        MenuItem(stringResource(if (selfHidden) R.string.tile_show else R.string.tile_hide)) { close(); selfHidden = !selfHidden }
                        // Layout choices appear only while some tile is a screen share, and a
                        // check marks the current choice.
                        if (ui.tiles.any { it.screenShare }) {
                            MenuHeader(stringResource(R.string.share_layout))
                            StageLayout.ScreenShareChoice.entries.forEach { choice ->
                                MenuItem(stringResource(choice.label), choice == layout) { close(); layout = choice }
                            }
                        }
                        // The device equal to ui.audioDevice gets the check mark. An empty list
                        // hides the whole section.
                        if (ui.audioDevices.isNotEmpty()) {
                            MenuHeader(stringResource(R.string.audio))
                            ui.audioDevices.forEach { device ->
                                MenuItem(device.name, device == ui.audioDevice) { close(); session.selectAudio(device) }
                            }
                        }
                        // The caller's items come last and get the close action, so they can shut
                        // the menu themselves.
                        menuItems(ui.tiles, close)
                    }
                    // The background menu's visibility is kept here and cleared by its dismiss
                    // callback.
                    BackgroundMenu(session, backgroundOpen) { backgroundOpen = false }
                }
                CallControl(Icons.Filled.CallEnd, leaveLabel, leaveLabel, onLeave, control, danger = true)
            }
        }
        // Drawn after the column so reactions float above the stage. The bottom padding lifts them
        // clear of the control row.
        meeting?.let { FlyingReactions(it, Modifier.align(Alignment.BottomStart).padding(bottom = 96.dp, start = 16.dp)) }
        // The transcript and chat fill the whole screen over everything. Chat is drawn after the
        // transcript, so it is on top when both are open.
        if (transcriptOpen && meeting != null) Transcript(meeting) { transcriptOpen = false }
        if (chatOpen && meeting != null) ChatPanel(meeting) { chatOpen = false }
    }
}

/**
 * Maps each layout choice to its menu label. The exhaustive when covers every entry.
 */
private val StageLayout.ScreenShareChoice.label: Int
    get() = when (this) {
        StageLayout.ScreenShareChoice.AUTOMATIC -> R.string.layout_automatic
        StageLayout.ScreenShareChoice.OVERLAY -> R.string.layout_overlay
        StageLayout.ScreenShareChoice.RAIL -> R.string.layout_rail
    }

/**
 * Resolves the label text for a quality. UNKNOWN reads as still measuring.
 */
@Composable
private fun qualityText(quality: CallQuality): String = stringResource(
    when (quality) {
        CallQuality.EXCELLENT -> R.string.quality_excellent
        CallQuality.GOOD -> R.string.quality_good
        CallQuality.POOR -> R.string.quality_poor
        CallQuality.LOST -> R.string.quality_lost
        CallQuality.UNKNOWN -> R.string.quality_measuring
    }
)

/**
 * Resolves the resource to text, which needs composition, and sets it as the content description
 * of the element.
 */
@Composable
private fun Modifier.clickLabel(label: Int): Modifier {
    val text = stringResource(label)
    return this.then(Modifier.semantics { contentDescription = text })
}

/**
 * A dropdown entry. The trailing check carries no content description.
 */
@Composable
private fun MenuItem(text: String, checked: Boolean = false, onClick: () -> Unit) = DropdownMenuItem(
    text = { Text(text, style = StarlingsType.body) },
    onClick = onClick,
    trailingIcon = { if (checked) Icon(Icons.Filled.Check, null) },
)

/** The tiles: an equal grid, or a screen share with the people beside or over it. */
@Composable
private fun Stage(tiles: List<Tile>, room: Room?, layout: StageLayout.ScreenShareChoice, selfHidden: Boolean, modifier: Modifier) {
    // Hiding self removes the local tile only when other tiles exist. With a single tile it stays,
    // so the stage is never empty because of this flag.
    val shown = tiles.filterNot { selfHidden && it.isLocal && tiles.size > 1 }
    // Hands are numbered in the order they went up.
    val hands = shown.filter { it.handRaisedAt != null }.sortedBy { it.handRaisedAt }.map { it.key }
    // Constraints supply the stage bounds that the layout plans are computed from.
    BoxWithConstraints(modifier) {
        // The dp values are taken as floats. StageLayout works in these units and place turns them
        // back into dp.
        val width = maxWidth.value
        val height = maxHeight.value
        // Only the first share is drawn. People excludes every share, so any further share tile is
        // drawn nowhere.
        val share = shown.firstOrNull { it.screenShare }
        val people = shown.filterNot { it.screenShare }
        if (share != null) {
            // The plan gives the share's rectangle, plus participant rectangles relative to the
            // rail, which are shifted by the rail's origin.
            val plan = StageLayout.screenShare(width, height, people.size, choice = layout)
            TileView(share, room, hands, Modifier.place(plan.share))
            // Zip stops at the shorter list, so people without a planned rectangle are not drawn.
            people.zip(plan.participants).forEach { (tile, rect) ->
                TileView(tile, room, hands, Modifier.place(rect.offset(plan.rail.x, plan.rail.y)))
            }
        } else {
            // The grid gives square cells of plan.cell in plan.columns by plan.rows.
            val plan = StageLayout.equalGrid(people.size, width, height, StageLayout.TILE_SPACING)
            val gap = StageLayout.TILE_SPACING
            // Centres the grid. For example, with a width of 400, two columns of 180 and a gap of
            // 8, left is (400 - 360 - 8) / 2 = 16.
            val left = (width - plan.columns * plan.cell - (plan.columns - 1) * gap) / 2f
            val top = (height - plan.rows * plan.cell - (plan.rows - 1) * gap) / 2f
            // Row-major order: with two columns, index 3 goes to column 1 of row 1.
            people.forEachIndexed { index, tile ->
                val x = left + (index % plan.columns) * (plan.cell + gap)
                val y = top + (index / plan.columns) * (plan.cell + gap)
                TileView(tile, room, hands, Modifier.place(StageRect(x, y, plan.cell, plan.cell)))
            }
        }
        // Checks every tile rather than the shown ones, so the waiting text appears only when no
        // remote tile exists, whatever the self-hiding flag is.
        if (tiles.none { !it.isLocal }) {
            Text(
                stringResource(R.string.stage_waiting),
                Modifier.align(Alignment.BottomCenter).padding(12.dp),
                style = StarlingsType.callout,
                color = Starlings.colors.secondary,
            )
        }
    }
}

/**
 * Offset comes before size, so the rectangle's x and y position the tile within the stage box.
 */
private fun Modifier.place(rect: StageRect): Modifier = offset(rect.x.dp, rect.y.dp).size(rect.width.dp, rect.height.dp)

/** One participant or screen: the video or the initials, the name, the hand and the signal. */
@Composable
private fun TileView(tile: Tile, room: Room?, hands: List<String>, modifier: Modifier) {
    val colors = Starlings.colors
    Box(modifier.background(colors.panel, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        // Video needs both a track and a room. Otherwise a circle with initials stands in.
        if (tile.video != null && room != null) {
            Video(room, tile.video)
        } else {
            Box(Modifier.size(64.dp).background(colors.elevated, CircleShape), contentAlignment = Alignment.Center) {
                // Initials come from initialsOf, or from the name when initialsOf is blank.
                Text(ParticipantInitials.make(tile.initialsOf.ifBlank { tile.name }), style = StarlingsType.title3, color = colors.primary)
            }
        }
        // The index is -1 when the hand is down. A number, counting from 1, is shown only when
        // more than one hand is up.
        val hand = hands.indexOf(tile.key)
        if (hand >= 0) {
            Text(
                if (hands.size > 1) stringResource(R.string.hand_raised_number, hand + 1) else stringResource(R.string.hand_raised),
                Modifier.align(Alignment.TopStart).padding(6.dp).background(colors.accent, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                style = StarlingsType.caption2,
                color = colors.accentInk,
            )
        }
        // Screen shares carry no quality badge.
        if (!tile.screenShare) {
            QualityBadge(tile.quality, stringResource(R.string.quality_label, qualityText(tile.quality)), Modifier.align(Alignment.TopEnd).padding(6.dp), small = true)
        }
        // Each entry is null unless its condition holds, and an empty client string is dropped
        // too, so only the facts that apply follow the name.
        val details = listOfNotNull(
            stringResource(R.string.tile_host).takeIf { tile.host },
            tile.facts.client?.takeIf { it.isNotEmpty() },
            stringResource(R.string.role_notetaker).takeIf { tile.facts.notetaker },
            stringResource(R.string.role_registered).takeIf { tile.facts.registered },
        )
        // The name and its details form one line, cut off at one line when too long.
        Text(
            (listOf(tile.name) + details).joinToString(" · "),
            Modifier.align(Alignment.BottomStart).padding(6.dp),
            style = StarlingsType.caption,
            color = colors.primary,
            maxLines = 1,
        )
    }
}

/** Reactions rising from the bottom of the stage, each with who sent it. */
@Composable
private fun FlyingReactions(meeting: Meeting, modifier: Modifier) {
    // Only the last eight reactions are shown, oldest at the top, in the order the flow lists
    // them.
    val flying by meeting.flying.collectAsStateWithLifecycle()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        flying.takeLast(8).forEach { reaction ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(reaction.emoji, style = StarlingsType.title3)
                Text(reaction.from, style = StarlingsType.caption2, color = Starlings.colors.secondary)
            }
        }
    }
}

/** The latest live captions, over the controls. */
@Composable
private fun Captions(meeting: Meeting, onHide: () -> Unit) {
    // Only the last three captions are shown. Lines that are not yet final use the secondary
    // colour.
    val captions by meeting.captions.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    Column(Modifier.fillMaxWidth().background(colors.panel, RoundedCornerShape(12.dp)).padding(10.dp)) {
        if (captions.isEmpty()) Text(stringResource(R.string.captions_empty), style = StarlingsType.callout, color = colors.secondary)
        captions.takeLast(3).forEach { line ->
            Text("${line.speaker}: ${line.text}", style = StarlingsType.callout, color = if (line.final) colors.primary else colors.secondary)
        }
        PlainButton(stringResource(R.string.captions_hide), onHide, Modifier.align(Alignment.End))
    }
}

/** Every caption of the call so far, in a sheet over the stage. */
@Composable
private fun Transcript(meeting: Meeting, onClose: () -> Unit) {
    // Items are keyed by caption id, so rows keep their identity as captions arrive.
    val captions by meeting.captions.collectAsStateWithLifecycle()
    Sheet(stringResource(R.string.transcript), onClose) {
        if (captions.isEmpty()) Text(stringResource(R.string.transcript_empty), style = StarlingsType.callout, color = Starlings.colors.secondary)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(captions, key = { it.id }) { line ->
                Text("${line.speaker}: ${line.text}", style = StarlingsType.body, color = Starlings.colors.primary)
            }
        }
    }
}

/**
 * A full-screen column with a title row and a Done button that calls onClose. The ColumnScope
 * receiver lets content use weight.
 */
@Composable
private fun Sheet(title: String, onClose: () -> Unit, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    val colors = Starlings.colors
    Column(Modifier.fillMaxSize().background(colors.canvas).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = StarlingsType.headline, color = colors.primary)
            PlainButton(stringResource(R.string.done), onClose, color = colors.primary)
        }
        content()
    }
}

/** The meeting chat: messages with their images, link previews and reactions, and the composer. */
@Composable
private fun ChatPanel(meeting: Meeting, onClose: () -> Unit) {
    // The count of images still sending and the chat error each come from their own flow.
    val chat by meeting.chat.collectAsStateWithLifecycle()
    val sending by meeting.sendingImages.collectAsStateWithLifecycle()
    val error by meeting.chatError.collectAsStateWithLifecycle()
    val colors = Starlings.colors
    var draft by rememberSaveable { mutableStateOf("") }
    // Marks the chat as open while this panel is composed and clears the mark on dispose. Keying
    // on the meeting moves the mark when the meeting changes.
    DisposableEffect(meeting) {
        meeting.chatOpen = true
        onDispose { meeting.chatOpen = false }
    }
    // A cancelled pick gives a null uri, which sends nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri?.let(meeting::sendImage)
    }
    Sheet(stringResource(R.string.chat), onClose) {
        Text(stringResource(R.string.chat_not_kept), style = StarlingsType.footnote, color = colors.secondary)
        if (chat.isEmpty()) Text(stringResource(R.string.chat_empty), style = StarlingsType.callout, color = colors.secondary)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(chat, key = { it.id }) { message -> ChatBubble(meeting, message) }
        }
        if (sending > 0) Text(stringResource(R.string.chat_image_sending), style = StarlingsType.footnote, color = colors.secondary)
        error?.let { NoticeRow(it, dismiss = stringResource(R.string.close), onDismiss = meeting::clearChatError) }
        // The limit counts UTF-8 bytes of the trimmed draft, not characters, so a four-byte emoji
        // uses four of the allowance.
        val tooLong = draft.trim().toByteArray().size > Contracts.CHAT_MAX_BYTES
        if (tooLong) Text(stringResource(R.string.chat_too_long), style = StarlingsType.footnote, color = colors.danger)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            IconAction(Icons.Filled.AddPhotoAlternate, stringResource(R.string.chat_attach_image)) {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            StarlingsField(draft, { draft = it }, stringResource(R.string.chat_placeholder), Modifier.weight(1f), singleLine = false, maxLines = 4)
            IconAction(Icons.AutoMirrored.Filled.Send, stringResource(R.string.chat_send)) {
                // A draft that is too long is not sent. The draft is cleared only when send
                // returns true, so a refused send keeps the text.
                if (!tooLong && meeting.send(draft)) draft = ""
            }
        }
    }
}

/**
 * An icon that works as a button. The label serves as its content description.
 */
@Composable
private fun IconAction(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit) {
    Icon(icon, label, Modifier.clickable(onClick = onClick).padding(8.dp), tint = Starlings.colors.primary)
}

@Composable
private fun ChatBubble(meeting: Meeting, message: ChatMessage) {
    val colors = Starlings.colors
    var reacting by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.isLocal) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(message.from, style = StarlingsType.caption2, color = colors.secondary)
        // A non-null id means the message text refers to an image, which is shown instead of the
        // text and link preview.
        val imageId = meeting.chatImageId(message.text)
        Column(
            Modifier.widthIn(max = 300.dp).background(if (message.isLocal) colors.selected else colors.panel, RoundedCornerShape(12.dp)).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (imageId != null) {
                // Tells a load still in progress from a failed one: a null image with loaded set
                // shows the failure text. It resets when the id changes.
                var loaded by remember(imageId) { mutableStateOf(false) }
                // Keyed on the image id, so another id starts a fresh load.
                val image by produceState<ImageBitmap?>(null, imageId) { value = meeting.chatImage(imageId); loaded = true }
                image?.let { Image(it, stringResource(R.string.chat_image), Modifier.heightIn(max = 240.dp), contentScale = ContentScale.Fit) }
                    ?: run { if (loaded) Text(stringResource(R.string.chat_image_load_failed), style = StarlingsType.footnote, color = colors.secondary) }
            } else {
                Text(message.text, style = StarlingsType.body, color = colors.primary)
                LinkPreviewCard(meeting, message.text)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each emoji shows how many reacted. Tapping it toggles the local reaction through the
            // meeting.
            message.reactions.forEach { (emoji, who) ->
                Text(
                    "$emoji ${who.size}",
                    Modifier.clickable { meeting.toggleChatReaction(message.id, emoji) }.padding(4.dp),
                    style = StarlingsType.caption,
                    color = colors.primary,
                )
            }
            // Opens or closes this message's own palette. Choosing an emoji closes it and toggles
            // that reaction.
            Text(stringResource(R.string.chat_react), Modifier.clickable { reacting = !reacting }.padding(4.dp), style = StarlingsType.caption, color = colors.secondary)
            if (reacting) Reactions.palette.forEach { emoji ->
                Text(emoji, Modifier.clickable { reacting = false; meeting.toggleChatReaction(message.id, emoji) }.padding(4.dp))
            }
        }
    }
}

/** The preview of the first link in [text], with its picture when it has one. */
@Composable
private fun LinkPreviewCard(meeting: Meeting, text: String) {
    // Keyed on the text. The state stays null while loading or when there is no preview, and the
    // early return then draws nothing.
    val preview by produceState<work.starlings.contracts.LinkPreview?>(null, text) { value = meeting.linkPreview(text) }
    val link = preview ?: return
    val colors = Starlings.colors
    Column(Modifier.fillMaxWidth().background(colors.elevated, RoundedCornerShape(8.dp)).padding(8.dp)) {
        // Keyed on the image address. A missing address, missing bytes or bytes that do not decode
        // leave the picture null, and the card is shown without it.
        val picture by produceState<ImageBitmap?>(null, link.imageUrl) {
            value = link.imageUrl?.let { meeting.previewImage(it) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
        picture?.let { Image(it, null, Modifier.heightIn(max = 120.dp), contentScale = ContentScale.Crop) }
        link.title?.let { Text(it, style = StarlingsType.subheadline, color = colors.primary, maxLines = 2) }
        link.description?.let { Text(it, style = StarlingsType.footnote, color = colors.secondary, maxLines = 3) }
        // The link's address is always shown on one line, even without a title or description.
        Text(link.url, style = StarlingsType.caption2, color = colors.secondary, maxLines = 1)
    }
}
