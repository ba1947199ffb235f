package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Who provided the model. Open-shaped on the wire: the value class serializes as its bare string
 * and any string decodes, so an unknown provider is kept as is.
 */
@JvmInline @Serializable
value class AIProvenanceProvider(val value: String) {
    /**
     * Returns the bare wire string, so templates and logs show e.g. "anthropic" rather than the
     * wrapper.
     */
    override fun toString(): String = value
    companion object {
        val WORKERS_AI = AIProvenanceProvider("workers-ai")
        val ANTHROPIC = AIProvenanceProvider("anthropic")
        val AI_GATEWAY = AIProvenanceProvider("ai-gateway")
        val VERCEL = AIProvenanceProvider("vercel")
        val APPLE = AIProvenanceProvider("apple")
        val FLUIDAUDIO = AIProvenanceProvider("fluidaudio")
        val STARLINGS = AIProvenanceProvider("starlings")
        /**
         * Membership is by value equality. A decoded provider outside this list is still a valid
         * value.
         */
        val known = listOf(WORKERS_AI, ANTHROPIC, AI_GATEWAY, VERCEL, APPLE, FLUIDAUDIO, STARLINGS)
    }
}
