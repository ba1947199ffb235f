package work.starlings.android.workspace.home

import work.starlings.android.workspace.settings.SettingsPages
import work.starlings.contracts.SetupResponse
import work.starlings.contracts.SetupStepState

/**
 * Decides whether, and how, the Home surface shows the setup checklist, from a
 * [SetupResponse] the backend already computed. The card state, the per-step
 * destinations, and the "I'm done" key are derived here with no side effects, so the
 * composable only renders and forwards.
 */
object SetupChecklist {

  /** How the Home surface should present the checklist. */
  sealed interface Card {
    /** Checklist off, hidden for this session, or no steps to show. */
    data object None : Card
    /** The checklist rows for the steps this build knows. */
    data class Steps(val rows: List<Row>) : Card
    /** "You're all set": every step is complete and the owner has not yet said they're done. */
    data object Done : Card
  }

  /** One step, with the info the row needs to render. */
  data class Row(
    val step: SetupStep,
    val state: SetupStepState,
    /** This is the step the backend names as next. */
    val isNext: Boolean,
  ) {
    /** Tapping the row body opens the destination, unless the step is done or blocked. */
    val opens: Boolean get() = !state.done && state.blocked == null

    /** A Skip action shows for any unfinished step. */
    val skippable: Boolean get() = !state.done
  }

  /**
   * Decide the card.
   *
   * @param response computed state from the backend, or null when not fetched yet.
   * @param hidden hidden this session.
   * @param doneSaid the owner's "I'm done" flag; when set, a complete checklist shows nothing.
   */
  fun card(response: SetupResponse?, hidden: Boolean, doneSaid: Boolean): Card {
    // Hidden or off is checked before completeness, so a hidden session suppresses the Done card
    // too.
    if (response == null || !response.on || hidden) return Card.None
    // A complete response never lists rows; Done shows only until the owner says they're done.
    if (response.complete) return if (doneSaid) Card.None else Card.Done
    val rows = response.steps.mapNotNull { state ->
      val step = SetupStep.of(state.id) ?: return@mapNotNull null
      // No row is marked next when next names a step this build drops.
      Row(step, state, isNext = state.id == response.next)
    }
    // If every step was dropped, show nothing rather than an empty card.
    return if (rows.isEmpty()) Card.None else Card.Steps(rows)
  }

  /**
   * Where a step's row tap goes. [webOrigin] is the configured web origin, used to
   * turn a relative-path step into an absolute URL.
   */
  fun destination(step: SetupStep, webOrigin: String): Destination = when (step) {
    SetupStep.PROFILE -> Destination.Settings(SettingsPages.Page.ACCOUNT)
    SetupStep.CALENDAR -> Destination.Settings(SettingsPages.Page.CALENDAR)
    // Shares the account page with PROFILE; native destinations never read the step's route.
    SetupStep.ASSISTANT -> Destination.Settings(SettingsPages.Page.ACCOUNT)
    SetupStep.PROJECT -> Destination.Work
    SetupStep.CALL -> Destination.Room
    SetupStep.LOOK,
    SetupStep.MEMBERSHIP,
    SetupStep.INVITE,
    SetupStep.AGENT,
    SetupStep.APPS -> Destination.Web(webUrl(step.route, webOrigin))
  }

  /** Where a step's row tap goes. */
  sealed interface Destination {
    data class Settings(val page: SettingsPages.Page) : Destination
    data object Work : Destination
    data object Room : Destination
    /** Open this absolute URL. */
    data class Web(val url: String) : Destination
  }

  /** An absolute http(s) route passes through; anything else resolves against the web origin. */
  fun webUrl(route: String, origin: String): String =
    if (route.startsWith("https://") || route.startsWith("http://")) route
    else origin.trimEnd('/') + route

  /**
   * Per-(workspace, owner) persistence key for the "I'm done" flag; the owner part is
   * lowercased.
   */
  fun doneSaidKey(workspace: String, owner: String): String =
    "setup.doneSaid.$workspace|${owner.lowercase()}"
}
