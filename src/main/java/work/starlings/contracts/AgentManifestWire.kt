package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Descriptive metadata of an agent. Only `description` is required;
 * every other field is optional and defaults to null.
 *
 * Field set:
 *   - description  : free-form descriptor string
 *   - model        : optional model id
 *   - skills       : optional list of skill descriptors
 *   - tools        : optional list of tool descriptors
 *   - connections  : optional list of connection descriptors
 *   - schedules    : optional list of schedule descriptors
 *   - keys         : optional list of key descriptors
 *   - docs         : optional list of doc descriptors
 *   - home_url     : optional
 *   - readme_url   : optional
 *   - repo_url     : optional
 *   - version      : optional
 *   - built_at     : optional
 */
@Serializable
public data class AgentManifestWire(
    val description: String,
    val model: String? = null,
    val skills: List<AgentManifestSkill>? = null,
    val tools: List<AgentManifestTool>? = null,
    val connections: List<AgentManifestConnection>? = null,
    val schedules: List<AgentManifestSchedule>? = null,
    val keys: List<AgentManifestKey>? = null,
    val docs: List<AgentManifestDoc>? = null,
    @SerialName("home_url")
    val homeUrl: String? = null,
    @SerialName("readme_url")
    val readmeUrl: String? = null,
    @SerialName("repo_url")
    val repoUrl: String? = null,
    val version: String? = null,
    @SerialName("built_at")
    val builtAt: Long? = null,
)
