package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** RBAC roles a workspace person can hold. */
@JvmInline
@Serializable
value class AdminPersonRole(val value: String) {
    /**
     * Prints the bare value, such as "admin", in string templates.
     */
    override fun toString(): String = value

    companion object {
        /**
         * Other strings still construct; only these two appear in known.
         */
        val MEMBER: AdminPersonRole = AdminPersonRole("member")
        val ADMIN: AdminPersonRole = AdminPersonRole("admin")

        /** The roles recognised by this contract. */
        val known: List<AdminPersonRole> = listOf(MEMBER, ADMIN)
    }
}
