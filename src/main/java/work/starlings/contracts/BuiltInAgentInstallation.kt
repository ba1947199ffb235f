/*
 * Holds one serializable installation record keyed to a workspace id, with the agent's sub, email,
 * display name, state and three classification enums.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes role, kind and source into encoded output even when they keep their
 * defaults. That annotation is experimental API, hence the opt-in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class BuiltInAgentInstallation(
    val id: String,
    @SerialName("workspace_id") val workspaceId: String,
    @EncodeDefault val role: BuiltInAgentInstallationRole = BuiltInAgentInstallationRole.MEETING_FOLLOW_THROUGH,
    @EncodeDefault val kind: BuiltInAgentInstallationKind = BuiltInAgentInstallationKind.AGENT,
    @EncodeDefault val source: BuiltInAgentInstallationSource = BuiltInAgentInstallationSource.STARLINGS_MANAGED,
    @SerialName("agent_sub") val agentSub: String,
    @SerialName("agent_email") val agentEmail: String,
    @SerialName("display_name") val displayName: String,
    val state: BuiltInAgentState,
)
