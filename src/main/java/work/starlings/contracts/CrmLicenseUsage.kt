/*
 * Defines a kotlinx.serialization model for a CRM license usage snapshot, mapping snake_case JSON
 * keys to Kotlin properties, with timestamps kept as plain strings.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only snapshotAt is required; each other property is nullable and defaults to null, so decoding
 * accepts payloads that omit those keys or send explicit nulls.
 */
@Serializable
data class CrmLicenseUsage(
    @SerialName("snapshot_at")
    val snapshotAt: String,
    @SerialName("window_starts_at")
    val windowStartsAt: String? = null,
    @SerialName("window_ends_at")
    val windowEndsAt: String? = null,
    @SerialName("projects_count")
    val projectsCount: Long? = null,
    @SerialName("sessions_created_30d")
    val sessionsCreated30d: Long? = null,
    @SerialName("last_session_created_at")
    val lastSessionCreatedAt: String? = null,
    @SerialName("workflow_runs_succeeded_30d")
    val workflowRunsSucceeded30d: Long? = null,
    @SerialName("last_successful_workflow_run_at")
    val lastSuccessfulWorkflowRunAt: String? = null,
    @SerialName("results_first_viewed_at")
    val resultsFirstViewedAt: String? = null,
)
