package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Pipeline
import work.starlings.contracts.PipelineKind
import work.starlings.contracts.PipelineStage
import work.starlings.contracts.PipelineStageCategory
import work.starlings.contracts.StageChecklistItem
import work.starlings.contracts.StageRules
import work.starlings.contracts.SubjectStateResponseWire
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import work.starlings.android.OwnerAccount
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.KindNames

/**
 * Read-side resolver for the pipeline model. The Projects and Leads surfaces
 * resolve stage ids/labels/categories here.
 */
object SubjectPipelines {

    private val noRules = StageRules(
        emptyList(),
        emptyList(),
        emptyList(),
    )

    /**
     * Default pipelines, used for any kind that the state does not advertise
     * so the Projects and Leads surfaces still get a usable model.
     */
    val defaults: List<Pipeline> = listOf(
        Pipeline(
            id = "sales",
            kind = PipelineKind.LEAD,
            label = "Sales",
            isDefault = true,
            stages = listOf(
                stage("Conversations", PipelineStageCategory.OPEN, listOf(
                    StageChecklistItem("budget_availability", "Budget Availability"),
                    StageChecklistItem("event_timeline", "Event Timeline"),
                    StageChecklistItem("previous_engagement", "Previous Engagement"),
                    StageChecklistItem("project_fit", "Project Fit"),
                    StageChecklistItem("stakeholder_buy_in", "Stakeholder Buy In"),
                )),
                stage("Opportunity Identified", PipelineStageCategory.OPEN),
                stage("Proposal Out", PipelineStageCategory.OPEN),
                stage("Active Negotiation", PipelineStageCategory.OPEN),
                stage("Waiting on External Factor", PipelineStageCategory.OPEN),
                stage("Closed Won", PipelineStageCategory.WON),
                stage("Closed Lost", PipelineStageCategory.LOST),
            ),
        ),
        Pipeline(
            id = "projects",
            kind = PipelineKind.PROJECT,
            label = "Projects",
            isDefault = true,
            stages = listOf(
                stage("Active", PipelineStageCategory.OPEN),
                stage("Paused", PipelineStageCategory.OPEN),
                stage("Archived", PipelineStageCategory.DONE),
            ),
        ),
    )

    /**
     * The id doubles as the display label. A non-empty checklist fills the first field of the
     * shared empty rules, and stages without one reuse that same instance.
     */
    private fun stage(
        id: String,
        category: PipelineStageCategory,
        checklist: List<StageChecklistItem> = emptyList(),
    ) = PipelineStage(
        id = id,
        label = id,
        category = category,
        rules = if (checklist.isEmpty()) noRules else noRules.copy(checklist),
    )

    /**
     * Pipelines advertised by the state, grouped in the order of
     * [PipelineKind.known]. Server order is kept within a kind.
     */
    fun of(state: SubjectStateResponseWire?): List<Pipeline> {
        val advertised = state?.pipelines.orEmpty()
        // Only kinds in PipelineKind.known are emitted, so an advertised pipeline of any other
        // kind is dropped.
        return PipelineKind.known.flatMap { kind ->
            advertised.filter { it.kind == kind }
                // Fall back to the shipped default for any kind the state
                // does not advertise, so the surface is never empty.
                .ifEmpty { defaults.filter { it.kind == kind } }
        }
    }

    /** Map a subject kind to the pipeline kind it moves through. */
    fun kindOf(kind: CrmSubjectKind): PipelineKind? = when (kind) {
        CrmSubjectKind.LEAD -> PipelineKind.LEAD
        CrmSubjectKind.PROJECT -> PipelineKind.PROJECT
        else -> null
    }

    /** Pipelines belonging to a subject kind, default first. */
    fun of(pipelines: List<Pipeline>, kind: CrmSubjectKind): List<Pipeline> {
        // Subject kinds with no pipeline kind get no pipelines, so every resolver below yields
        // null, empty or the OPEN fallback for them.
        val want = kindOf(kind) ?: return emptyList()
        // The sort is stable, so defaults move to the front and the input order is kept otherwise.
        // With several defaults, the earliest one is picked as the fallback.
        return pipelines.filter { it.kind == want }.sortedByDescending { it.isDefault }
    }

    /**
     * Resolve the pipeline a subject with [pipelineId] currently sits in, falling
     * back to the kind's default pipeline, then its first.
     */
    fun pipelineOf(
        pipelines: List<Pipeline>,
        kind: CrmSubjectKind,
        pipelineId: String?,
    ): Pipeline? {
        val ofKind = of(pipelines, kind)
        // A null or unmatched id falls back to the first entry, which is the default when one
        // exists. The result is null only when the kind has no pipelines.
        return ofKind.firstOrNull { it.id == pipelineId } ?: ofKind.firstOrNull()
    }

    /** Find a stage by id, falling back to a case-insensitive label match. */
    fun findStage(pipeline: Pipeline, idOrLabel: String): PipelineStage? {
        val token = idOrLabel.trim()
        // An exact id match wins over a label match. Only the label side is trimmed and compared
        // case-insensitively, so " closed won " finds the stage labelled "Closed Won".
        return pipeline.stages.firstOrNull { it.id == token }
            ?: pipeline.stages.firstOrNull { it.label.trim().equals(token, ignoreCase = true) }
    }

    /** First stage of a given [category] within a pipeline, if the pipeline has one. */
    fun firstStage(pipeline: Pipeline, category: PipelineStageCategory): PipelineStage? =
        pipeline.stages.firstOrNull { it.category == category }

    /**
     * Resolve the pipeline stage a subject currently sits at. An unknown/legacy
     * status resolves to null (treated as open).
     */
    fun stageOf(
        pipelines: List<Pipeline>,
        kind: CrmSubjectKind,
        pipelineId: String?,
        status: String?,
    ): PipelineStage? {
        // A missing status resolves to no stage, which categoryOf reports as OPEN.
        if (status.isNullOrEmpty()) return null
        val pipeline = pipelineOf(pipelines, kind, pipelineId) ?: return null
        return findStage(pipeline, status)
    }

    /** Bucket category for a subject's current stage. */
    fun categoryOf(
        pipelines: List<Pipeline>,
        kind: CrmSubjectKind,
        pipelineId: String?,
        status: String?,
    ): PipelineStageCategory =
        stageOf(pipelines, kind, pipelineId, status)?.category ?: PipelineStageCategory.OPEN

    /** Whether a subject is still active (not won/lost/done). */
    fun isOpen(
        pipelines: List<Pipeline>,
        kind: CrmSubjectKind,
        pipelineId: String?,
        status: String?,
    ): Boolean = categoryOf(pipelines, kind, pipelineId, status) == PipelineStageCategory.OPEN

    /** Display label for a stored status id (resolves to the stage label). */
    fun label(
        pipelines: List<Pipeline>,
        kind: CrmSubjectKind,
        pipelineId: String?,
        status: String?,
    ): String {
        if (status.isNullOrEmpty()) return ""
        // The fallback matches the raw status exactly (untrimmed) against stage ids in other
        // pipelines of the kind. When nothing matches, the stored status is shown as-is.
        return stageOf(pipelines, kind, pipelineId, status)?.label
            // Also search every pipeline of the kind by stage id.
            ?: of(pipelines, kind).firstNotNullOfOrNull { p -> p.stages.firstOrNull { it.id == status } }?.label
            ?: status
    }

    /** The first open stage id of a pipeline — where a new subject lands. */
    fun startStage(pipelines: List<Pipeline>, kind: CrmSubjectKind): String {
        // A null id selects the kind's default pipeline. The result is "" when the kind has no
        // pipeline or the pipeline has no stages.
        val pipeline = pipelineOf(pipelines, kind, null) ?: return ""
        return firstStage(pipeline, PipelineStageCategory.OPEN)?.id
            ?: pipeline.stages.firstOrNull()?.id.orEmpty()
    }

    /**
     * Best landing stage when moving a subject between pipelines: keep the
     * same bucket category (open → open, won → won) when the target has one,
     * else fall back to its first open stage, then its first stage.
     */
    fun stageAfterMove(
        pipelines: List<Pipeline>,
        kind: CrmSubjectKind,
        from: String?,
        status: String,
        to: Pipeline,
    ): String {
        // An unknown source status counts as OPEN, so the subject lands on the target's first open
        // stage.
        val category = categoryOf(pipelines, kind, from, status)
        return firstStage(to, category)?.id
            ?: firstStage(to, PipelineStageCategory.OPEN)?.id
            ?: to.stages.firstOrNull()?.id.orEmpty()
    }

    /**
     * Stage choices for the subject form, ordered by their position in the
     * pipeline. When [current] is not a real stage of [pipeline] (a legacy or
     * converted id) it is prepended so the dropdown always shows where the
     * subject actually sits.
     */
    fun stageChoices(pipeline: Pipeline?, current: String): List<Pair<String, String>> {
        // A null pipeline gives no stages, leaving only a non-empty current as the single choice.
        val base = pipeline?.stages.orEmpty().map { it.id to it.label }
        return when {
            current.isEmpty() -> base
            // Membership is checked by exact id only. A current value that matches just a label is
            // still prepended.
            base.any { it.first == current } -> base
            else -> listOf(current to current) + base
        }
    }

    /** The stage's checklist (empty when none is configured). */
    fun checklist(
        pipelines: List<Pipeline>,
        kind: CrmSubjectKind,
        pipelineId: String?,
        status: String?,
    ): List<StageChecklistItem> =
        stageOf(pipelines, kind, pipelineId, status)?.rules?.checklist.orEmpty()
}

/**
 * The server's rendered kind labels, threaded down the views that display
 * them. Before the first load it holds [SubjectKindNames.defaults].
 */
val LocalKindNames: ProvidableCompositionLocal<KindNames> = compositionLocalOf { SubjectKindNames.defaults }

/**
 * Starts from the client's cached subject state and refreshes it from the
 * server whenever the account changes; a failed call keeps the current names.
 */
@Composable
fun rememberKindNames(account: OwnerAccount): KindNames {
    // Keyed on account, so switching accounts rebuilds the state from the new client's cached
    // snapshot instead of keeping the previous account's names.
    val names = remember(account) {
        val cached = account.client.snapshot(WorkRoutes.subjectState)?.value
        mutableStateOf(SubjectKindNames.of(cached))
    }
    // Restarts whenever the account changes. Until the call succeeds, the cached names stay shown.
    LaunchedEffect(account) {
        runCatching { account.client.call(WorkRoutes.subjectState) }.onSuccess { state ->
            names.value = SubjectKindNames.of(state)
        }
    }
    return names.value
}
