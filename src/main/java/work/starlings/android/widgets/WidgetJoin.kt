/*
 * A serializable widget join target pairing a kind with a url string.
 */
package work.starlings.android.widgets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WidgetJoin(
    val kind: Kind,
    val url: String,
) {
    /**
     * Serialized as "room" or "external" through SerialName, not by the enum constant names.
     */
    @Serializable
    enum class Kind {
        @SerialName("room")
        ROOM,

        @SerialName("external")
        EXTERNAL,
    }
}
