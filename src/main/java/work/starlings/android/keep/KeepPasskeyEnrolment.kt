package work.starlings.android.keep

/**
 * The result of creating a passkey: the credential id and its PRF secret.
 */
class KeepPasskeyEnrolment(val credentialId: String, val prf: ByteArray) {
    /**
     * Leaves out the PRF secret so that printing or logging this object does not expose it.
     */
    override fun toString(): String = "KeepPasskeyEnrolment(${credentialId}, …)"
}
