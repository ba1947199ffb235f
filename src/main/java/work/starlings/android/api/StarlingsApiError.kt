package work.starlings.android.api

import java.io.IOException
import work.starlings.contracts.ControlErrorCodeValue

/**
 * Every way a call to the service can fail.
 *
 * The three ways a response is not usable: it did not arrive, it arrived and
 * was refused, or it arrived and could not be read. Each carries a
 * [Recovery] telling the UI what the operator can do about it, and a
 * [sentence] for display.
 */
sealed class StarlingsApiError(
  /** The failing operation, in the operator's words. */
  val operation: String,
  detail: String,
  cause: Throwable? = null,
) : Exception("$operation: $detail", cause) {

  /** The sentence to show the operator; by default the operation itself. */
  open val sentence: String
    get() = operation

  class Undecodable(operation: String, type: String) :
    StarlingsApiError(operation, "response did not decode as $type") {
    override val recovery: Recovery = Recovery.NONE
  }

  class SignedOut(operation: String) : StarlingsApiError(operation, "signed out") {
    override val recovery: Recovery = Recovery.SIGN_IN
  }

  /**
   * A refused owner session asks for the same action as being signed out.
   */
  class SessionRefused(operation: String) :
    StarlingsApiError(operation, "owner session refused") {
    override val recovery: Recovery = Recovery.SIGN_IN
  }

  class Service(
    operation: String,
    /** The HTTP status. */
    val status: Int,
    /** The service's named condition, when it named one. */
    val serverCode: ControlErrorCodeValue?,
    /** The id of the request that failed, when the service gave one. */
    val requestId: String?,
    /** The service's own sentence, verbatim. */
    val serverMessage: String? = null,
  ) : StarlingsApiError(
    operation,
    "HTTP $status" + (serverCode?.let { " $it" } ?: ""),
  ) {

    /** The service's words when they may be shown, otherwise the operation. */
    override val sentence: String
      get() = refusalSentence(status, serverCode, serverMessage) ?: operation

    // Order matters: an update-required code wins over the status, so a 503 carrying it asks for
    // an update, not a retry. Otherwise 404 gives NONE, and 408, 429 and 500 give RETRY.
    override val recovery: Recovery =
      when {
        serverCode != null &&
          serverCode == ControlErrorCodeValue.CLIENT_UPDATE_REQUIRED -> Recovery.UPDATE
        // 5xx, 408 and 429 are worth retrying; any other status is not.
        status < 500 && status != 408 && status != 429 -> Recovery.NONE
        else -> Recovery.RETRY
      }

    companion object {

      /** Codes whose server message is not shown in place of the operation. */
      private val OWN_SENTENCE = setOf(
        ControlErrorCodeValue.OWNER_AUTH_REQUIRED,
        ControlErrorCodeValue.ROOM_NOT_FOUND,
        ControlErrorCodeValue.LOBBY_CREDENTIALS_INVALID,
        ControlErrorCodeValue.NOT_CONFIGURED,
      )

      /** The service's trimmed, non-empty message when it may stand in for the
       *  operation: never at a 5xx and never for a code in [OWN_SENTENCE].
       *  Null means: show the operation. */
      fun refusalSentence(status: Int, code: ControlErrorCodeValue?, message: String?): String? {
        // Blank or whitespace-only messages become null, so they never replace the operation.
        val body = message?.trim().let { it?.takeIf(String::isNotEmpty) }
        val compiledNeeded = code in OWN_SENTENCE
        // A 409 with " Name taken " shows "Name taken"; the same message at 503, or with a code in
        // OWN_SENTENCE, shows the operation.
        return if (body != null && status < 500 && !compiledNeeded) body else null
      }
    }
  }

  /**
   * No response arrived at all, so trying again may succeed.
   */
  class Offline(operation: String, cause: IOException) :
    StarlingsApiError(operation, "unreachable (${cause.javaClass.simpleName})", cause) {
    override val recovery = Recovery.RETRY
  }

  /** What the operator can do about a failure. */
  enum class Recovery { NONE, RETRY, SIGN_IN, UPDATE }

  /**
   * Each subclass fixes its own; the UI reads it to choose what to offer.
   */
  abstract val recovery: Recovery
}
