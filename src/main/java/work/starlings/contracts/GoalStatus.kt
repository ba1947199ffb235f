package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * The status of a goal, serialized as its plain string value.
 *
 * [known] lists the recognised statuses; other values are kept as they are.
 */
@JvmInline
@Serializable
public value class GoalStatus(
    public val value: String,
) {
    /**
     * Yields the bare string, so templates print "open" rather than GoalStatus(value=open).
     */
    override fun toString(): String = value

    public companion object {
        public val OPEN: GoalStatus = GoalStatus("open")
        public val MET: GoalStatus = GoalStatus("met")
        public val DROPPED: GoalStatus = GoalStatus("dropped")

        /**
         * Other strings still construct; check membership here to detect them.
         */
        public val known: List<GoalStatus> = listOf(OPEN, MET, DROPPED)
    }
}
