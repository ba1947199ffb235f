package work.starlings.android.workspace.docs

import kotlinx.serialization.json.JsonElement

/**
 * The pure decisions behind document sharing: visibilities, grants, signature requests and the
 * decoding of the sharing service's replies.
 */
object DocsShare {
    /** Visibility of a document shared by link. */
    const val LINK = "link"

    /** Visibility of a document kept internal. */
    const val INTERNAL = "internal"

    /** Visibility of a publicly shared document. */
    const val PUBLIC = "public"

    /** The shared document's web address. */
    fun www(documentId: String): String = "https://www.sharing-site.example/private/docs/$documentId"

    /** Whether a document's visibility reads as shared (by link or publicly). */
    fun isShared(visibility: String): Boolean = visibility == LINK || visibility == PUBLIC

    /** The visibility to set when the toggle lands on `shared`. */
    fun visibility(shared: Boolean): String = if (shared) LINK else INTERNAL

    /** The live, non-revoked grants. */
    fun live(grants: List<DocsGrant>): List<DocsGrant> = grants.filter { it.revokedAt == null }

    /** The grant request to send: an email names a person, blank leaves the grant with the role only. */
    fun grant(role: String, email: String): DocsCreateGrant {
        // Trimming makes a whitespace-only entry count as blank, and keeps stray spaces out of the
        // sent email.
        val trimmed = email.trim()
        // With no email, the grant carries the role alone and notify keeps its default.
        if (trimmed.isEmpty()) return DocsCreateGrant(role = role)
        // Notify is set only when a person is named, since there is no one to notify otherwise.
        return DocsCreateGrant(role = role, email = trimmed, notify = true)
    }

    /** Signer emails parsed from the entry, split on newlines, commas, semicolons, or spaces. */
    fun signers(text: String): List<DocsCreateSignatureRequest.Party> =
        text.split('\n', ',', ';', ' ')
            .map { it.trim() }
            .filter { it.contains('@') }
            .map { DocsCreateSignatureRequest.Party(email = it) }

    /** The signature request to send, blanking an optional subject or note left empty. */
    fun signatureRequest(
        signers: String,
        subject: String,
        message: String,
    ): DocsCreateSignatureRequest = DocsCreateSignatureRequest(
        subject = subject.ifEmpty { null },
        message = message.ifEmpty { null },
        parties = signers(signers),
    )

    /** A capitalized role word ("view" reads "View"). */
    fun roleWord(role: String): String = role.replaceFirstChar { it.uppercaseChar() }

    /** The day part (first ten characters) of the request's expiry moment, or null. */
    fun expiryDay(request: DocsSignatureRequest): String? = request.expiresAt?.take(10)

    /** A capitalized status word for the signature line. */
    fun statusWord(status: String): String = status.replaceFirstChar { it.uppercaseChar() }

    /** The grants left once [id] is revoked. */
    fun afterRevoke(grants: List<DocsGrant>, id: String): List<DocsGrant> = grants.filterNot { it.id == id }

    /** Decodes the grant list the sharing service returns. */
    fun grants(element: JsonElement): List<DocsGrant> =
        DocsJson.decode(DocsGrantList.serializer(), element).grants

    /** Decodes one grant the service returned. */
    fun grantOf(element: JsonElement): DocsGrant = DocsJson.decode(DocsGrant.serializer(), element)

    /** Decodes one signature request the service returned. */
    fun signatureOf(element: JsonElement): DocsSignatureRequest =
        DocsJson.decode(DocsSignatureRequest.serializer(), element)

    /**
     * Role values sent in grants. roleWord turns "viewer" into "Viewer" and "commenter" into
     * "Commenter" for display.
     */
    const val VIEWER: String = "viewer"
    const val COMMENTER: String = "commenter"
}
