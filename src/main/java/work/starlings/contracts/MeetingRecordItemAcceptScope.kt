/*
 * Wraps a string as a typed scope that serializes as that bare string, with two predefined scopes.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
public value class MeetingRecordItemAcceptScope(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val WORKSPACE: MeetingRecordItemAcceptScope = MeetingRecordItemAcceptScope("workspace")
        public val SUBJECT: MeetingRecordItemAcceptScope = MeetingRecordItemAcceptScope("subject")
        /**
         * Holds only the two constants, though the constructor accepts any other string too.
         */
        public val known: List<MeetingRecordItemAcceptScope> = listOf(WORKSPACE, SUBJECT)
    }
}
