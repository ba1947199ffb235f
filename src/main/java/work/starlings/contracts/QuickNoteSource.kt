/*
 * Lists the places a quick note can come from; each constant is serialized by its SerialName,
 * which matches its value string.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuickNoteSource(val value: String) {
    @SerialName("home")
    HOME("home"),
    @SerialName("work")
    WORK("work"),
    @SerialName("meeting")
    MEETING("meeting"),
    @SerialName("watch")
    WATCH("watch");

    /**
     * Gives the same string used on the wire, e.g. WATCH prints "watch".
     */
    override fun toString(): String = value
}
