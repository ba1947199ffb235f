/*
 * Loads, edits and draws the home checklist card. HomeSetup reads a device flag for completion
 * once per instance, then calls the setup route. Skipping a step and turning the checklist off are
 * writes that answer with the same payload, and every answer goes through answered. That method
 * stores the payload, clears the error and saves completion to the "home" preferences. Until the
 * first load reads that flag, card() treats it as true. SetupCard draws a SetupChecklist.Card from
 * plain values and callbacks. StepRow and QuietButton each collapse their content into one
 * accessibility node.
 */
package work.starlings.android.workspace.home

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import work.starlings.android.OwnerAccount
import work.starlings.android.api.HomeExtraRoutes
import work.starlings.android.api.Route
import work.starlings.android.api.SettingsRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.SetupResponse
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.CompactMark
import work.starlings.android.ui.HomeCardLabel
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsCard
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.homeRow
import work.starlings.android.workspace.work.LocalKindNames
import work.starlings.android.workspace.work.SubjectKindNames

/**
 * The owner's setup progress for the home's checklist card, bound to one account and workspace.
 *
 * The last answered payload stays until a newer one arrives. A failed load only records an error
 * when nothing has been answered yet.
 */
class HomeSetup(private val account: OwnerAccount, private val workspace: String) {

    /**
     * The last answered payload. It stays null until the first successful answer, and no failure
     * resets it, so a failing refresh keeps the stale checklist on screen.
     */
    var setup by mutableStateOf<SetupResponse?>(null)
        private set

    /** The sentence of the last failed request, cleared by the next answer. */
    var error by mutableStateOf<String?>(null)
        private set

    /** Whether the checklist was dismissed for this session. */
    var hidden by mutableStateOf(SetupChecklistSession.hidden)
        private set

    /** Whether this device already stored the checklist as complete; read on the first load. */
    private var doneSaid: Boolean? = null

    /** What the card renders, or nothing when it must not appear. */
    fun card(): SetupChecklist.Card = SetupChecklist.card(setup, hidden, doneSaid ?: true)

    /** Whether the section draws: a card to show, or an error while not hidden. */
    val draws: Boolean
        get() = card() != SetupChecklist.Card.None || (error != null && !hidden)

    /**
     * Does nothing while the account has no credentials email. The done flag is read from
     * preferences only on the first load that has an owner. A completion that answered saves later
     * reaches this instance's doneSaid only through a new HomeSetup.
     */
    suspend fun load(context: Context) {
        val owner = owner() ?: return
        if (doneSaid == null) {
            doneSaid =
                prefs(context).getBoolean(
                    SetupChecklist.doneSaidKey(workspace, owner),
                    false,
                )
        }
        try {
            // On success, answered replaces the payload and clears any earlier error.
            answered(context, account.client.call(SettingsRoutes.setup))
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the calling coroutine ends the load instead of turning
            // into an error sentence.
            throw cancellation
        } catch (cause: Exception) {
            // A failure is shown only when nothing has loaded yet. The message is the API error's
            // sentence, or the route's operation name when the exception is not a
            // StarlingsApiError.
            if (setup == null) error = (cause as? StarlingsApiError)?.sentence
                ?: SettingsRoutes.setup.operation
        }
    }

    /**
     * Sends the step's id. The answer is a full SetupResponse, so the checklist redraws from the
     * server's state, not from a local edit.
     */
    suspend fun skip(context: Context, step: SetupStep) =
        write(context, HomeExtraRoutes.skipSetupStep(step.id))

    /**
     * Switches the checklist setting off on the server. The card then follows whatever the
     * answered payload says.
     */
    suspend fun turnOff(context: Context) = write(context, HomeExtraRoutes.setSetupChecklist(false))

    /** Hides the checklist for the rest of the session. */
    fun hide() {
        // Kept in the session object so that a HomeSetup created later in the session starts
        // hidden as well.
        SetupChecklistSession.hidden = true
        hidden = true
    }

    /**
     * Unlike load, a failed write records its error even when a payload is already shown. That
     * makes a failed skip or turn-off visible next to the current steps.
     */
    private suspend fun write(context: Context, route: Route<SetupResponse>) {
        try {
            answered(context, account.client.call(route))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Exception) {
            error = (cause as? StarlingsApiError)?.sentence ?: route.operation
        }
    }

    private fun answered(context: Context, answer: SetupResponse) {
        setup = answer
        error = null
        // Without an owner the payload is still applied, but nothing is saved on the device.
        val owner = owner() ?: return
        // Saved only when the checklist is on and complete. This code never writes false back, so
        // the stored flag only goes from unset to true.
        if (answer.on && answer.complete) {
            prefs(context)
                .edit { putBoolean(SetupChecklist.doneSaidKey(workspace, owner), true) }
        }
    }

    /**
     * The owner key is the signed-in email. It is null when the session has no credentials, which
     * turns load into a no-op.
     */
    private fun owner(): String? = account.session.credentials()?.email

    /**
     * A separate preferences file from the one the recents use. It is keyed per workspace and
     * owner through doneSaidKey.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("home", Context.MODE_PRIVATE)
}

/**
 * Holds no state of its own: the caller supplies the card and error and handles every action. The
 * header label always draws, even for None, which is how an error-only section still gets a
 * heading.
 */
@Composable
internal fun SetupCard(
    card: SetupChecklist.Card,
    canTurnOff: Boolean,
    error: String?,
    open: (SetupStep) -> Unit,
    skip: (SetupStep) -> Unit,
    hide: () -> Unit,
    turnOff: () -> Unit,
    retry: () -> Unit,
) {
    val colors = Starlings.colors
    StarlingsCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HomeCardLabel(stringResource(R.string.setup_get_started))
                // Takes the leftover width so the quiet actions sit at the end of the header.
                Spacer(Modifier.weight(1f))
                // オフにする操作は手順を表示している間だけ出す。
                if (canTurnOff && card is SetupChecklist.Card.Steps) {
                    QuietButton(stringResource(R.string.setup_turn_off), turnOff)
                }
                // None 以外のどのカードにも隠す出口を出す。
                if (card != SetupChecklist.Card.None) QuietButton(stringResource(R.string.setup_hide), hide)
            }
            when (card) {
                // None draws no body; with an error, the notice below is then the only content.
                SetupChecklist.Card.None -> Unit
                SetupChecklist.Card.Done -> Text(
                    stringResource(R.string.setup_done_title), color = colors.primary, style = StarlingsType.headline,
                )
                is SetupChecklist.Card.Steps -> card.rows.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 開ける行はタップで該当ステップを開く。
                        val onOpen = if (row.opens) remember(open, row) { { open(row.step) } } else null
                        // Rows that cannot open get a null action, so StepRow adds no click or
                        // button semantics. remember, keyed on open and row, keeps the lambda
                        // stable across recompositions.
                        StepRow(row, Modifier.weight(1f), open = onOpen)
                        // スキップできるステップには行タップとは別にスキップを置く。読み上げにはステップ名入りの
                        // ラベルを使う。
                        if (row.skippable) {
                            // The visible text stays the short skip word. The spoken label names
                            // the step, so screen-reader users can tell the skip buttons apart.
                            val skipLabel = stringResource(R.string.setup_skip_step, stepTitle(row.step))
                            QuietButton(
                                stringResource(R.string.setup_skip),
                                { skip(row.step) },
                                skipLabel,
                            )
                        }
                    }
                }
            }
            // Shown only when there is an error, with a retry action.
            error?.let { WorkErrorNotice(it, stringResource(R.string.setup_retry), retry) }
        }
    }
}

@Composable
private fun stepTitle(step: SetupStep): String {
    return when (step) {
        // The project step's title string takes the workspace's own project kind name as its
        // format argument. Every other step uses its title resource as is.
        SetupStep.PROJECT -> stringResource(step.title, SubjectKindNames.mid(LocalKindNames.current.project.singular))
        else -> stringResource(step.title)
    }
}

@Composable
private fun StepRow(row: SetupChecklist.Row, modifier: Modifier, open: (() -> Unit)?) {
    val colors = Starlings.colors
    val done = row.state.done
    val title = stepTitle(row.step)
    val blockedReason = row.state.blocked?.reason
    // The spoken text joins the parts that apply with commas. For a row titled T that is optional
    // and not done, with blocked reason B, it is "T, <optional text>, B". The done text replaces
    // nothing; it is simply added when done.
    val description = listOfNotNull(
        title,
        if (done) stringResource(R.string.setup_done) else null,
        if (row.state.required) null else stringResource(R.string.setup_optional),
        blockedReason,
    ).joinToString(", ")
    val opensHint = stringResource(R.string.setup_opens_hint)
    // open があれば行全体をタップ可能にし、読み上げは説明文ひとつにまとめる。
    val tapModifier = if (open != null) Modifier.clickable(role = Role.Button, onClick = open) else Modifier
    // Rebuilt only when the description, the action or the hint changes. onClick returns true to
    // report the action as handled.
    val rowSemantics: SemanticsPropertyReceiver.() -> Unit = remember(description, open, opensHint) {
        {
            contentDescription = description
            if (open != null) {
                role = Role.Button
                onClick(label = opensHint) { open(); true }
            }
        }
    }
    // clearAndSetSemantics drops the semantics from clickable and the child texts. The row is then
    // announced as the single description, with the open action only when one exists.
    Row(
        modifier = modifier.then(tapModifier).homeRow(colors.elevated).clearAndSetSemantics(rowSemantics),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A check for done steps, a circle otherwise.
        CompactMark(
            icon = if (done) Icons.Outlined.Check else Icons.Outlined.Circle,
            // The next row is accented; the rest stay secondary.
            tint = if (row.isNext) colors.primary else colors.secondary,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Done titles are struck through and muted. Long titles stop at two lines.
            Text(
                title, color = if (done) colors.secondary else colors.primary,
                style = StarlingsType.headline.copy(
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                ),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // ブロック理由は2行まで表示する。
            blockedReason?.let { reason ->
                Text(
                    reason, color = colors.secondary, style = StarlingsType.caption,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Optional rows that are not done yet get a small label.
        if (!row.state.required && !done) {
            // This visible label hides once the step is done. The spoken description still says
            // optional for any step that is not required.
            Text(
                stringResource(R.string.setup_optional),
                color = colors.secondary,
                style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** カード内の控えめなアクション（隠す・スキップ・オフにする）に共通の静かなボタン。
 *  キャプションサイズ・secondary・太字で揃える。 */
@Composable
private fun QuietButton(text: String, onClick: () -> Unit, label: String = text) {
    // 読み上げは clearAndSetSemantics で明示する（label が読み上げ文）。
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(label, onClick) {
        {
            contentDescription = label
            role = Role.Button
            // Runs the same callback as the visual click, and reports it as handled.
            onClick { onClick(); true }
        }
    }
    Text(
        text,
        // 上下に余白を足してタップ域を広げる。
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .clearAndSetSemantics(semantics)
            .padding(vertical = 4.dp),
        color = Starlings.colors.secondary,
        style = StarlingsType.caption.copy(fontWeight = FontWeight.SemiBold),
    )
}
