/*
 * Lists the host device kinds; each is serialized under the same lowercase name that it keeps in
 * value.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class HostDevice(
    public val value: String,
) {
    @SerialName("mac")
    MAC("mac"),
    @SerialName("iphone")
    IPHONE("iphone"),
    @SerialName("ipad")
    IPAD("ipad"),
    @SerialName("android")
    ANDROID("android"),
    ;

    /**
     * String formatting yields the wire name, for example "iphone" for IPHONE.
     */
    override fun toString(): String = value
}
