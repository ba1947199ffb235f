package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Known values are listed in [known]; any other string parses through too. */
@JvmInline
@Serializable
public value class FinalizeMeetingResponseStatus(public val value: String) {
    public companion object {
        /**
         * Default for FinalizeMeetingResponse.status, so a payload without status decodes as
         * processing.
         */
        public val PROCESSING: FinalizeMeetingResponseStatus = FinalizeMeetingResponseStatus("processing")
        public val known: List<FinalizeMeetingResponseStatus> = listOf(PROCESSING)
    }
}
