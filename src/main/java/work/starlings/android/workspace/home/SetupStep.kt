package work.starlings.android.workspace.home

import work.starlings.android.R

/**
 * The ten setup steps.
 *
 * A step with an absolute `https://` route points off the web origin; every other step
 * resolves against the configured web origin.
 *
 * @property id stable identifier carried on a [work.starlings.contracts.SetupStepState].
 * @property title checklist row label.
 * @property route web route for the step's destination (relative path, or absolute
 *   `https://` URL).
 */
enum class SetupStep(val id: String, val title: Int, val route: String) {
  /**
   * Row order follows the response, not this enum order; ids must match the backend's exactly.
   */
  PROFILE("profile", R.string.setup_step_profile, "/settings#settings-account"),
  LOOK("look", R.string.setup_step_look, "/admin/branding"),
  /**
   * MEMBERSHIP and INVITE share a route, so both open the same web page.
   */
  MEMBERSHIP("membership", R.string.setup_step_membership, "/admin/invitations"),
  INVITE("invite", R.string.setup_step_invite, "/admin/invitations"),
  PROJECT("project", R.string.setup_step_project, "/work"),
  CALENDAR("calendar", R.string.setup_step_calendar, "/settings#settings-calendar"),
  ASSISTANT("assistant", R.string.setup_step_assistant, "/settings#settings-claudes"),
  AGENT("agent", R.string.setup_step_agent, "/admin/agents"),
  CALL("call", R.string.setup_step_call, "/"),
  /**
   * The only absolute route, so webUrl passes it through unchanged.
   */
  APPS("apps", R.string.setup_step_apps, "https://product-site.example/download");

  /**
   * of() matches case-sensitively and takes the first hit, so ids must stay unique.
   */
  companion object {
    /** The step for this identifier, or null for a step this build does not know. */
    fun of(id: String): SetupStep? = entries.firstOrNull { it.id == id }
  }
}
