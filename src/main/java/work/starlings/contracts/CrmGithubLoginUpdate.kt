package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EncodeDefault needs this opt-in; it keeps the null field even when encodeDefaults is off.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CrmGithubLoginUpdate(
    // Always sent, so an explicit null clears the login on the server.
    @EncodeDefault
    @SerialName("github_login")
    val githubLogin: String? = null,
)
