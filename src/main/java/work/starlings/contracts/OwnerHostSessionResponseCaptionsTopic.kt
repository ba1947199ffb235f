/*
 * Wraps a captions topic string in an inline class that serializes as the bare string; the
 * companion holds the only known topic.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Topic of the host's captions.
 */
@Serializable
@JvmInline
public value class OwnerHostSessionResponseCaptionsTopic(
    public val value: String,
) {
    public companion object {
        public val CAPTIONS_V1: OwnerHostSessionResponseCaptionsTopic = OwnerHostSessionResponseCaptionsTopic("captions.v1")

        /**
         * Must follow CAPTIONS_V1, since companion properties initialize in order; placed earlier,
         * the list would hold null.
         */
        public val known: List<OwnerHostSessionResponseCaptionsTopic> = listOf(CAPTIONS_V1)
    }
}
