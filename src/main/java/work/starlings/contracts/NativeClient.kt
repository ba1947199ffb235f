/*
 * Lists native client platforms with lowercase wire names.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NativeClient(val value: String) {
    @SerialName("mac")
    MAC("mac"),
    @SerialName("ios")
    IOS("ios"),
    @SerialName("android")
    ANDROID("android");

    /**
     * Prints the lowercase value, matching each constant's JSON serial name.
     */
    override fun toString(): String = value
}
