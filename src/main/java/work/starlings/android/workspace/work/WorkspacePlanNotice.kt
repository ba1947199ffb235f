package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import work.starlings.android.R
import work.starlings.android.api.Answer
import work.starlings.android.api.Route
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.KindNames
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.WorkspacePlanResponse

/**
 * How a project-limit or frozen-project write refusal reads to the person, plus the way to the
 * pricing page.
 */
object WorkspacePlanNotice {

    val route: Route<WorkspacePlanResponse> =
        Route(
            "GET",
            listOf("workspace", "plan"),
            answer = Answer.Wire(WorkspacePlanResponse.serializer()),
            failureMessage = "Couldn\u2019t load the workspace plan",
        )

    /** The hosted pricing page, opened in a browser. */
    const val UPGRADE_URL = "https://company.example/pricing"

    const val PROJECT_LIMIT_CODE = "plan_project_limit"
    const val PROJECT_FROZEN_CODE = "plan_project_frozen"

    /** The two refusals this notice speaks for. */
    enum class Refusal { LIMIT, FROZEN }

    /**
     * A null code is simply unequal, so a missing code never counts as a refusal.
     */
    fun isProjectLimit(serverCode: String?): Boolean = serverCode == PROJECT_LIMIT_CODE

    fun isProjectFrozen(serverCode: String?): Boolean = serverCode == PROJECT_FROZEN_CODE

    /**
     * Which refusal this is, read off the server's error code; `null` when the error is not a
     * plan refusal.
     */
    fun refusal(error: Throwable): Refusal? {
        // Only a service error carries a server code. Any other throwable gives a null code, which
        // matches neither constant, so the result is null.
        val code = (error as? StarlingsApiError.Service)?.serverCode?.value
        return when {
            isProjectLimit(code) -> Refusal.LIMIT
            isProjectFrozen(code) -> Refusal.FROZEN
            else -> null
        }
    }

    /**
     * The copy a failed write shows — `null` when the failure is not one this notice speaks
     * for.
     */
    fun refusalText(
        context: Context,
        names: KindNames,
        error: Throwable,
        isAdmin: Boolean,
    ): String? = when (refusal(error)) {
        Refusal.LIMIT -> limitText(context, names, isAdmin)
        Refusal.FROZEN -> frozenText(context, names, isAdmin)
        null -> null
    }

    /**
     * Whether [projectId] is frozen on this workspace: the plan keeps one project under a limit,
     * and every other project is frozen.
     */
    fun isFrozen(projectId: String, plan: WorkspacePlanResponse?): Boolean {
        // No plan or no kept project means nothing is frozen, and a kept project without a limit
        // also freezes nothing. With a limit set and "a" kept, "b" reads as frozen and "a" does
        // not.
        val kept = plan?.keptProjectId ?: return false
        if (plan.projectLimit == null) return false
        return projectId != kept
    }

    /** Whether the subject's role is admin. */
    fun isAdmin(state: SubjectStateResponseWire?): Boolean = state?.role == "admin"

    fun limitText(context: Context, names: KindNames, isAdmin: Boolean): String =
        line(context, context.getString(R.string.plan_project_limit, SubjectKindNames.mid(names.project.singular)), isAdmin)

    fun frozenText(context: Context, names: KindNames, isAdmin: Boolean): String =
        line(context, context.getString(R.string.plan_project_frozen, SubjectKindNames.mid(names.project.singular)), isAdmin)

    // Non-admins are told to ask an admin.
    private fun line(context: Context, notice: String, isAdmin: Boolean): String =
        if (isAdmin) notice else "$notice ${context.getString(R.string.plan_ask_admin)}"

    /**
     * Open the pricing page. Best-effort: any failure to start the activity is ignored.
     */
    fun upgrade(context: Context) {
        // Failures such as no app able to view the link are swallowed. NEW_TASK lets a
        // non-Activity context start the browser.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(UPGRADE_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
