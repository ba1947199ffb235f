/*
 * Turns an incoming share into a link, a note or an empty result, and shows a Compose bottom sheet
 * where the user edits a title and note, or a note body, before keeping it. Saving writes an
 * outbox item first, then starts a drain and maps that item's outcome to the sheet's phase: sent,
 * queued for later, or back to ready with an error. Phase, field text and error are saveable, so
 * they survive recreation, and a phase restored as SAVING is shown as queued. Tapping the dimmed
 * backdrop, the close button or Done all call onClose, which ends the activity.
 */
package work.starlings.android.share

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.AppEnvironment
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.StarlingsTheme
import work.starlings.android.Workspaces
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.FormSheetBar
import work.starlings.android.ui.ListFooter
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsSpacing
import work.starlings.android.ui.StarlingsType

/** Receives another app's share and shows the sheet that keeps it. */
class ShareActivity : ComponentActivity() {
  /**
   * The intent is parsed again on every creation, and finish is passed as onClose so that every
   * way of dismissing the sheet ends the activity.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val shared = ShareIntake.parse(intent)
    setContent { StarlingsTheme { ShareSheet(application as StarlingsApp, shared, ::finish) } }
  }
}

/**
 * The Share-sheet destination: keeps the shared link or note in the outbox first, then drains it
 * right away.
 */
@Composable
fun ShareSheet(app: StarlingsApp, shared: ShareIntake.Shared, onClose: () -> Unit) {
  val c = Starlings.colors
  val scope = rememberCoroutineScope()
  // Read once when the sheet is first composed and not re-read while it stays open, so signing in
  // elsewhere does not enable Save until the composition is rebuilt.
  val signedIn = remember { app.account.session.credentials() != null }
  var phase by rememberSaveable { mutableStateOf(Phase.READY) }
  // A save interrupted by recreation already has its item in the outbox, so it shows as queued.
  val resumedMidSave = remember { phase == Phase.SAVING }
  // Runs once after the first composition. The coroutine that awaited the drain belonged to the
  // old composition's scope, so nothing else would ever move the phase out of SAVING.
  LaunchedEffect(Unit) { if (resumedMidSave) phase = Phase.QUEUED }
  // The safe cast yields null for notes and empty shares, so the title field starts empty unless
  // the link arrived with a title.
  var title by rememberSaveable { mutableStateOf((shared as? ShareIntake.Shared.Link)?.title ?: "") }
  var linkNote by rememberSaveable { mutableStateOf("") }
  var noteBody by rememberSaveable { mutableStateOf((shared as? ShareIntake.Shared.Note)?.body ?: "") }
  var error by rememberSaveable { mutableStateOf<String?>(null) }

  val isNote = shared is ShareIntake.Shared.Note
  // Links qualify even with a blank title, notes need a non-blank body, and an empty share never
  // qualifies. Save also stays disabled outside READY or when signed out.
  val canSave = phase == Phase.READY && signedIn &&
    when (shared) {
      is ShareIntake.Shared.Link -> true
      is ShareIntake.Shared.Note -> noteBody.isNotBlank()
      ShareIntake.Shared.Empty -> false
    }

  // The guard also blocks a second tap: after the first write the phase is SAVING, so a repeat
  // call returns before creating another item. A null outbox makes Save do nothing.
  fun saveShare() {
    if (phase != Phase.READY || !canSave) return
    val outbox = ShareDrain.outbox(app) ?: return
    // Each item gets a fresh lowercase UUID as its id. A title that is blank after trimming is
    // stored as null, while the link note keeps an empty string. The note body is trimmed and then
    // capped, so a 6000-character body keeps its first 5000 characters.
    val item = when (shared) {
      is ShareIntake.Shared.Link -> ShareOutboxItem(
        id = java.util.UUID.randomUUID().toString().lowercase(java.util.Locale.ROOT),
        createdAt = System.currentTimeMillis(),
        workspaceOrigin = Workspaces.active.webOrigin,
        kind = ShareOutboxItem.Kind.LINK,
        url = shared.url,
        title = title.trim().takeIf { it.isNotEmpty() },
        note = linkNote.trim(),
      )
      is ShareIntake.Shared.Note -> ShareOutboxItem(
        id = java.util.UUID.randomUUID().toString().lowercase(java.util.Locale.ROOT),
        createdAt = System.currentTimeMillis(),
        workspaceOrigin = Workspaces.active.webOrigin,
        kind = ShareOutboxItem.Kind.NOTE,
        body = noteBody.trim().take(5000),
      )
      ShareIntake.Shared.Empty -> return
    }
    // The write comes before any phase change, so a failed write leaves the phase READY with an
    // error and Save enabled for a retry.
    try {
      outbox.write(item)
    } catch (_: Exception) {
      error = if (isNote) "Couldn’t save as Quick Note" else "Couldn’t keep the page for Starlings."
      return
    }
    error = null
    phase = Phase.SAVING
    // Any exception from draining becomes a null result, which maps to QUEUED. That is correct
    // because the item is already in the outbox.
    scope.launch {
      val results = runCatching { ShareDrain.drain(app).await() }.getOrNull()
      // Outcomes are looked up by this item's id, so an id missing from the results is also
      // treated as queued.
      phase =
        when (results?.get(item.id)) {
          ShareOutbox.Outcome.SENT -> Phase.SENT
          // A refusal returns to READY with an error, so pressing Save again writes a new item
          // with a new id.
          ShareOutbox.Outcome.REFUSED -> {
            error = if (isNote) "Couldn’t save Quick Note" else "Couldn’t save that link"
            Phase.READY
          }
          ShareOutbox.Outcome.KEPT, null -> Phase.QUEUED
        }
    }
  }

  // The full-screen backdrop dims the app behind it at 40% black and closes the sheet on a tap,
  // with no ripple.
  Box(
    Modifier
      .fillMaxSize()
      .background(Color.Black.copy(alpha = 0.4f))
      .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
    contentAlignment = Alignment.BottomCenter,
  ) {
    // The empty clickable keeps taps inside the sheet from reaching the backdrop's close handler.
    // Width is capped at 600dp, and the padding keeps the content above the navigation bar and the
    // keyboard.
    Column(
      Modifier
        .widthIn(max = 600.dp)
        .fillMaxWidth()
        .background(c.canvas, RoundedCornerShape(topStart = StarlingsRadius.card, topEnd = StarlingsRadius.card))
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {} // swallow taps
        .navigationBarsPadding()
        .imePadding()
        .padding(bottom = StarlingsSpacing.screen),
    ) {
      // The title switches between the Quick Note and save-to-docs strings by share kind, and
      // confirm is enabled only when canSave holds.
      FormSheetBar(
        stringResource(if (isNote) R.string.sharesheet_quick_note else R.string.sharesheet_save_to_docs),
        closeLabel = stringResource(R.string.sharesheet_close),
        confirm = stringResource(R.string.sharesheet_save),
        confirmEnabled = canSave,
        onClose = onClose,
        onConfirm = { saveShare() },
      )
      Column(
        Modifier
          .verticalScroll(rememberScrollState())
          .padding(horizontal = StarlingsSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(StarlingsSpacing.fields),
      ) {
        // Order matters: a finished save shows its confirmation first, then an empty share, then
        // the signed-out message. Only after those does the link or note form appear.
        when {
          phase == Phase.QUEUED || phase == Phase.SENT -> {
            Text(
              stringResource(
                when {
                  // For example, a note with phase SENT shows note_saved, while a link with phase
                  // QUEUED falls through to saved_later.
                  isNote && phase == Phase.SENT -> R.string.sharesheet_note_saved
                  isNote -> R.string.sharesheet_note_later
                  phase == Phase.SENT -> R.string.sharesheet_saved
                  else -> R.string.sharesheet_saved_later
                },
              ),
              style = StarlingsType.body,
              color = c.primary,
            )
            FilledButton(stringResource(R.string.sharesheet_done), onClose)
          }
          shared == ShareIntake.Shared.Empty ->
            Secondary(stringResource(R.string.sharesheet_not_a_page))
          !signedIn ->
            Secondary(stringResource(R.string.sharesheet_sign_in_first))
          // The host of the shared URL is shown above the editable fields. The URL itself cannot
          // be edited.
          shared is ShareIntake.Shared.Link -> {
            Text(
              ShareIntake.host(shared.url),
              style = StarlingsType.footnote,
              color = c.secondary,
              modifier = Modifier.padding(start = 16.dp),
            )
            StarlingsField(
              title,
              { title = it },
              label = stringResource(R.string.sharesheet_title),
              capitalization = KeyboardCapitalization.Sentences,
            )
            StarlingsField(
              linkNote,
              { linkNote = it },
              label = stringResource(R.string.sharesheet_note),
              capitalization = KeyboardCapitalization.Sentences,
              singleLine = false,
              minLines = 8,
            )
            // The footer names the workspace the item will be kept in, filled in from
            // AppEnvironment.WORKSPACE_NAME.
            ListFooter(stringResource(R.string.sharesheet_saves_to, AppEnvironment.WORKSPACE_NAME))
          }
          else -> {
            StarlingsField(
              noteBody,
              { noteBody = it },
              label = stringResource(R.string.sharesheet_quick_note),
              capitalization = KeyboardCapitalization.Sentences,
              singleLine = false,
              minLines = 10,
            )
            ListFooter(stringResource(R.string.sharesheet_saves_to, AppEnvironment.WORKSPACE_NAME))
          }
        }
        // The error line appears below whichever branch is showing, including the form after a
        // refusal.
        error?.let { ShareErrorLine(it) }
      }
    }
  }
}

/**
 * Secondary renders body text in the secondary color with vertical padding. It is used for the
 * empty-share and signed-out states, where nothing can be saved.
 */
@Composable
private fun Secondary(text: String) {
  Text(text, style = StarlingsType.body, color = Starlings.colors.secondary, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
private fun ShareErrorLine(message: String) {
  val c = Starlings.colors
  // The remember is keyed on the message, so a new error resets the label from copied back to
  // copy.
  var copied by remember(message) { mutableStateOf(false) }
  val clipboard = LocalClipboardManager.current
  val copyDescription = stringResource(R.string.sharesheet_copy_error)
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    Text(message, style = StarlingsType.footnote, color = c.danger, modifier = Modifier.weight(1f))
    Text(
      stringResource(if (copied) R.string.sharesheet_copied else R.string.sharesheet_copy),
      style = StarlingsType.footnote.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
      color = c.danger,
      modifier = Modifier
        .clickable(role = Role.Button) {
          // The message text goes to the clipboard as plain text, and the label switches to its
          // copied form.
          clipboard.setText(AnnotatedString(message))
          copied = true
        }
        .semantics { contentDescription = copyDescription },
    )
  }
}
