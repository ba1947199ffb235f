/*
 * Serializable wire shape for one project together with its tasks.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A missing title or status decodes as null, but id and tasks must be present.
 */
@Serializable data class CrmOrganizationProjectTasksResponseProjectsItem(
  val id: String,
  val title: String? = null,
  val status: String? = null,
  val tasks: List<CrmTaskWire>,
)
