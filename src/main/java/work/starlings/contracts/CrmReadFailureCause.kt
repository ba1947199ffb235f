/*
 * Wraps a failure-cause string in an inline value class, so serialization reads and writes the
 * bare string, and offers four predefined causes.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class CrmReadFailureCause(val value: String) {
    override fun toString(): String = value

    companion object {
        val RATE_LIMITED: CrmReadFailureCause = CrmReadFailureCause("rate_limited")
        val AUTH: CrmReadFailureCause = CrmReadFailureCause("auth")
        val TIMEOUT: CrmReadFailureCause = CrmReadFailureCause("timeout")
        val UPSTREAM: CrmReadFailureCause = CrmReadFailureCause("upstream")

        /**
         * Holds only the four predefined causes; any other string still builds a valid cause that
         * is absent from this list.
         */
        val known: List<CrmReadFailureCause> = listOf(
            RATE_LIMITED,
            AUTH,
            TIMEOUT,
            UPSTREAM,
        )
    }
}
