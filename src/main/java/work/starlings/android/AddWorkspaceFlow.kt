package work.starlings.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reaches a workspace from a typed address. Typing looks the address up. A workspace that is
 * already current counts as entered, and signs you in in place where a surface offers that.
 * Entering another one signs in there first when this device has no session for it. While a call
 * is up, the flow refuses before signing in. Screens render from [lookup], [button], [access] and
 * [failure].
 */
class AddWorkspaceFlow(
    private val scope: CoroutineScope,
    private val lookUp: suspend (String) -> StarlingsWorkspace,
    private val signIn: suspend (StarlingsWorkspace) -> StarlingsApp.SignInResult,
    private val hasSession: (StarlingsWorkspace) -> Boolean,
    private val isLocked: () -> Boolean,
    private val current: () -> StarlingsWorkspace,
    private val signedInAddress: () -> String?,
    private val enter: (StarlingsWorkspace) -> Unit,
    private val debounceMs: Long = 400,
) {
    /** A failure for the screen to show; see [message]. */
    enum class Failure {
        INVALID_ADDRESS, NOT_FOUND, NOT_INVITED,
        CANCELLED, NETWORK, UPDATE_REQUIRED, /** Signing in failed for any other reason. */
        SIGN_IN_FAILED,
        /** A call is up, so reaching another workspace is refused before we even sign in. */
        LEAVE_CALL,
    }

    sealed interface Lookup {
        /** Nothing to look up yet. */
        data object Idle : Lookup
        data object Looking : Lookup
        data class Found(val workspace: StarlingsWorkspace) : Lookup
        data class Failed(val failure: Failure) : Lookup
    }

    /** What the primary button says, and therefore which one the next tap means. */
    sealed interface Button {
        data object Continue : Button
        /** Opening a workspace this device already has a session for. */
        data class SwitchTo(val name: String) : Button
        data object SigningIn : Button
        data object Opening : Button
    }

    /**
     * What reaching a found workspace needs of the caller: the domains the workspace signs its
     * people in from, and whether the account on this screen is on any of them.
     */
    sealed interface Access {
        /** The current workspace, reached without signing in there. */
        data object ThisWorkspace : Access

        /** The signed-in account is on none of the workspace's domains. */
        data object NeedsInvite : Access

        /** Only accounts on [domains] may sign in to it. */
        data class ForAccounts(val domains: List<String>) : Access
    }

    /** Which step the submitted address is at. Submitting drives the flow through them, one at a time. */
    enum class Step { READY, SIGNING_IN, OPENING }

    /** The address as typed. */
    var address by mutableStateOf("")
        private set
    var lookup by mutableStateOf<Lookup>(Lookup.Idle)
        private set
    var failure by mutableStateOf<Failure?>(null)
        private set
    var step by mutableStateOf(Step.READY)
        private set

    /**
     * Set by a surface where the current workspace is a sign-in destination rather than a row
     * chosen from a list: submitting the current workspace then signs in there when this device
     * has no session for it, instead of doing nothing.
     */
    var onSignInCurrent: (() -> Unit)? = null

    /** Called just before a workspace is entered, or signed in to in place. */
    var onEntered: () -> Unit = {}

    val foundWorkspace: StarlingsWorkspace? get() = (lookup as? Lookup.Found)?.workspace

    /** Whether the domain suffix is shown: an address with a dot, colon or slash is given in full. */
    val showsSuffix: Boolean get() = "." !in address && ":" !in address && "/" !in address

    val isBusy: Boolean get() = step != Step.READY

    val button: Button get() = when (step) {
        Step.READY -> {
            val found = foundWorkspace
            // SwitchTo is offered only when this device already holds a session there. Without
            // one, the tap signs in first, so the button says Continue.
            if (found != null && hasSession(found)) Button.SwitchTo(found.name) else Button.Continue
        }
        Step.SIGNING_IN -> Button.SigningIn
        Step.OPENING -> Button.Opening
    }

    /**
     * Requires a non-blank address and the READY step. Whether a look-up has finished does not
     * matter, because submit looks the address up itself.
     */
    val canSubmit: Boolean
        get() = step == Step.READY && address.isNotBlank() &&
            // The current workspace may be submitted only where submitting signs in there.
            (foundWorkspace.let { it == null || it.webOrigin != current().webOrigin || signsInToCurrent(it) })

    /**
     * Whether reaching [foundWorkspace] calls for asking, and if so of whom; null when there is
     * nothing to ask.
     */
    val access: Access?
        get() {
            val found = foundWorkspace ?: return null
            // The current workspace needs no asking, unless reaching it means signing in there.
            if (found.webOrigin == current().webOrigin && !signsInToCurrent(found)) return Access.ThisWorkspace
            val domains = found.resolvedDomains
            // A workspace that lists no domains has nothing to ask for.
            if (domains.isEmpty()) return null
            val signedIn = signedInAddress()?.lowercase()
            return if (signedIn != null && domains.none { signedIn.endsWith("@$it") }) {
                Access.NeedsInvite
            } else {
                Access.ForAccounts(domains)
            }
        }

    private var lookupJob: Job? = null
    private var generation = 0
    private var submitJob: Job? = null

    fun updateAddress(value: String) {
        // An unchanged value restarts neither the debounce nor the look-up, and leaves the current
        // failure shown.
        if (value == address) return
        address = value
        failure = null
        scheduleLookup(debounceMs)
    }

    /** Try again where the flow stopped: another look-up, or the sign-in that was declined. */
    fun retry() {
        failure = null
        // A found workspace means the stop came after the look-up (sign-in declined, or a call
        // up), so the submit is repeated. Otherwise the look-up runs again with no debounce.
        if (foundWorkspace != null) submit() else scheduleLookup(0)
    }

    /**
     * Reach the workspace entered: look it up when that has not happened yet, sign in to it when
     * this device has no session there, and enter it. Ignored while a step is under way, so a
     * double tap can start only one.
     */
    fun submit() {
        // During the look-up inside a submit, step is still READY, so the pending submitJob is
        // what blocks a second tap.
        if (step != Step.READY || submitJob != null) return
        val entered = address.trim()
        if (entered.isEmpty()) {
            failure = Failure.INVALID_ADDRESS
            return
        }
        failure = null
        submitJob = scope.launch {
            try {
                // A tap during the debounce still means "go there", not "look it up, then pause".
                // The result is accepted only while the address still matches what was submitted.
                val workspace = foundWorkspace ?: run {
                    lookupJob?.cancel()
                    // Invalidates any debounced look-up still running, so its late result cannot
                    // overwrite the one this submit is about to store.
                    generation++
                    lookup = Lookup.Looking
                    try {
                        val looked = lookUp(entered)
                        // The address changed while this look-up ran. updateAddress has already
                        // scheduled a look-up for the new text, so this submit stops without
                        // storing or entering anything.
                        if (address.trim() != entered) return@launch
                        lookup = Lookup.Found(looked)
                        looked
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (signInFailed: Exception) {
                        lookup = Lookup.Failed(reading(signInFailed))
                        return@launch
                    }
                }

                // Reaching the current workspace signs in on this page: there is nothing to enter.
                // Only where a surface offers that; otherwise a press here goes nowhere at all.
                if (workspace.webOrigin == current().webOrigin) {
                    val signInCurrent = onSignInCurrent
                    if (signsInToCurrent(workspace) && signInCurrent != null) {
                        // onEntered runs before the sign-in starts, as it does before enter().
                        onEntered()
                        signInCurrent()
                    }
                    return@launch
                }

                // While a call is up, reaching another workspace is refused before signing in.
                if (isLocked()) {
                    failure = Failure.LEAVE_CALL
                    return@launch
                }

                // Without a session on this device, sign in there first.
                if (!hasSession(workspace)) {
                    step = Step.SIGNING_IN
                    when (val signedIn = signIn(workspace)) {
                        StarlingsApp.SignInResult.SIGNED_IN -> {}
                        else -> {
                            step = Step.READY
                            failure = when (signedIn) {
                                StarlingsApp.SignInResult.CANCELLED -> Failure.CANCELLED
                                StarlingsApp.SignInResult.NOT_INVITED -> Failure.NOT_INVITED
                                else -> Failure.SIGN_IN_FAILED
                            }
                            return@launch
                        }
                    }
                }

                // A call can come up while signing in, so check again.
                if (isLocked()) {
                    step = Step.READY
                    failure = Failure.LEAVE_CALL
                    return@launch
                }

                step = Step.OPENING
                onEntered()
                enter(workspace)
            } finally {
                // Cleared on every exit, including early returns and cancellation, so a later
                // submit can start.
                submitJob = null
                if (step == Step.SIGNING_IN) step = Step.READY
            }
        }
    }

    /**
     * Whether reaching the current workspace means signing in there: only where a surface offers
     * it and this device has no session for the workspace.
     */
    private fun signsInToCurrent(workspace: StarlingsWorkspace) =
        onSignInCurrent != null && !hasSession(workspace)

    /**
     * Cancels the pending look-up and bumps the generation even when the address is left
     * unlooked-up, so a result still in flight for older text is dropped and cannot replace Idle.
     */
    private fun scheduleLookup(delayMs: Long) {
        lookupJob?.cancel()
        val ticket = ++generation
        val typed = address.trim()
        // An address that has no origin yet goes back to Idle rather than Failed, so half-typed
        // text shows no error.
        if (typed.isEmpty() || WorkspaceAddress.origin(typed) == null) {
            lookup = Lookup.Idle
            return
        }
        lookup = Lookup.Looking
        lookupJob = scope.launch {
            if (delayMs > 0) delay(delayMs)
            try {
                val workspace = lookUp(typed)
                // Only the newest scheduled look-up may write its result. Typing "a" and then "ab"
                // takes tickets 1 and 2, so a late answer for "a" is ignored.
                if (ticket == generation) lookup = Lookup.Found(workspace)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (lookupFailed: Exception) {
                if (ticket == generation) lookup = Lookup.Failed(reading(lookupFailed))
            }
        }
    }

    fun cancel() {
        lookupJob?.cancel()
        submitJob?.cancel()
    }

    companion object {
        fun reading(e: Throwable): Failure = when ((e as? WorkspaceLookupError)?.kind) {
            WorkspaceLookupError.Kind.INVALID_ADDRESS -> Failure.INVALID_ADDRESS
            // Anything that is not a WorkspaceLookupError, such as an unexpected exception, is
            // shown as NOT_FOUND.
            WorkspaceLookupError.Kind.NOT_FOUND, null -> Failure.NOT_FOUND
            WorkspaceLookupError.Kind.UNREACHABLE -> Failure.NETWORK
            WorkspaceLookupError.Kind.UPDATE_REQUIRED -> Failure.UPDATE_REQUIRED
        }

        /**
         * Returns a string resource id for the screen to show.
         */
        fun message(failure: Failure): Int = when (failure) {
            Failure.INVALID_ADDRESS -> R.string.workspace_lookup_invalid
            Failure.NOT_FOUND -> R.string.workspace_lookup_not_found
            Failure.NETWORK -> R.string.workspace_lookup_unreachable
            Failure.UPDATE_REQUIRED -> R.string.workspace_lookup_update
            Failure.NOT_INVITED -> R.string.sign_in_not_invited
            Failure.CANCELLED -> R.string.workspace_sign_in_cancelled
            Failure.SIGN_IN_FAILED -> R.string.sign_in_failed
            Failure.LEAVE_CALL -> R.string.workspaces_leave_call
        }
    }
}
