package work.starlings.android.workspace.team

import work.starlings.android.api.StarlingsApiError

/** What a failed team request says to the user: the API's own sentence if it has one, else the
 *  exception's message, else a plain line. */
fun Throwable.teamMessage(): String = (this as? StarlingsApiError)?.sentence ?: message ?: "Something went wrong"

/** [teamMessage] for callers that hand the exception in. */
@JvmName("teamMessageOf")
fun teamMessage(error: Throwable): String = error.teamMessage()
