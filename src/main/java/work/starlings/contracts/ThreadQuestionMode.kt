/*
 * Two modes, which kotlinx serialization encodes as the strings single and multiple.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ThreadQuestionMode(val value: String) {
    @SerialName("single") SINGLE("single"),
    @SerialName("multiple") MULTIPLE("multiple");

    /**
     * Printing a mode gives the same string that the serializer writes.
     */
    override fun toString(): String = value
}
