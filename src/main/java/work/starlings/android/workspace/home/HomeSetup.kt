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

/**
 * The owner's setup progress for the home's checklist card, bound to one account and workspace.
 *
 * The last answered payload stays until a newer one arrives. A failed load only records an error
 * when nothing has been answered yet.
 */
class HomeSetup(private val account: OwnerAccount, private val workspace: String) {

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

    suspend fun load(context: Context) {
        val owner = owner() ?: return
        // The stored flag is read once per instance. A later answer that stores completion does
        // not change this instance's card.
        if (doneSaid == null) {
            doneSaid =
                prefs(context).getBoolean(
                    SetupChecklist.doneSaidKey(workspace, owner),
                    false,
                )
        }
        try {
            // The answer replaces the payload and clears any earlier error.
            answered(context, account.client.call(SettingsRoutes.setup))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Exception) {
            // A failed refresh keeps the last answer on screen and shows no error. The error
            // appears only when nothing was ever answered.
            if (setup == null) error = (cause as? StarlingsApiError)?.sentence
                ?: SettingsRoutes.setup.operation
        }
    }

    suspend fun skip(context: Context, step: SetupStep) =
        write(context, HomeExtraRoutes.skipSetupStep(step.id))

    suspend fun turnOff(context: Context) = write(context, HomeExtraRoutes.setSetupChecklist(false))

    /** Hides the checklist for the rest of the session. */
    fun hide() {
        // The session flag makes later instances start hidden. The state field updates this one.
        SetupChecklistSession.hidden = true
        hidden = true
    }

    private suspend fun write(context: Context, route: Route<SetupResponse>) {
        try {
            answered(context, account.client.call(route))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Exception) {
            // Unlike a load, a failed skip or turn-off always records its error, even over an
            // existing payload.
            error = (cause as? StarlingsApiError)?.sentence ?: route.operation
        }
    }

    private fun answered(context: Context, answer: SetupResponse) {
        setup = answer
        error = null
        // The payload is kept even without a signed-in email. Only the completion flag needs the
        // owner.
        val owner = owner() ?: return
        // Completion is stored only while the checklist is on, and nothing here ever clears it.
        if (answer.on && answer.complete) {
            prefs(context)
                .edit { putBoolean(SetupChecklist.doneSaidKey(workspace, owner), true) }
        }
    }

    private fun owner(): String? = account.session.credentials()?.email

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("home", Context.MODE_PRIVATE)
}
