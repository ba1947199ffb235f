package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The caller's workspace plan with its project limit, the project kept under it and whether
 * that project was picked.
 */
@Serializable
public data class WorkspacePlanResponse(
  val plan: WorkspacePlanResponsePlan,
  @SerialName("project_limit")
  public val projectLimit: Long? = null,
  @SerialName("kept_project_id")
  public val keptProjectId: String? = null,
  @SerialName("kept_project_picked")
  public val keptProjectPicked: Boolean,
  @SerialName("updated_at")
  public val updatedAt: Long? = null,
)
