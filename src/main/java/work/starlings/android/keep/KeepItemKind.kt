/*
 * Lists the item kinds, each pairing a lowercase name used in JSON with a readable label.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class KeepItemKind(val label: String) {
    /**
     * The JSON form comes from SerialName, not from label or the constant name.
     */
    @SerialName("login") LOGIN("Login"),
    @SerialName("api_key") API_KEY("API key"),
    @SerialName("note") NOTE("Note"),
    @SerialName("database") DATABASE("Database"),
    @SerialName("ssh_key") SSH_KEY("SSH key"),
    @SerialName("other") OTHER("Other");
}
