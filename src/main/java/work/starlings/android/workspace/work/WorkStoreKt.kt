package work.starlings.android.workspace.work

import work.starlings.android.api.StarlingsApiError

/** One message for every feature: the API's own sentence if it has one, else the
 *  throwable's message, else "Something went wrong". */
fun Throwable.workMessage(): String = (this as? StarlingsApiError)?.sentence ?: message ?: "Something went wrong"

/** [workMessage] for callers that hold the throwable as an argument. */
@JvmName("workMessageOf")
fun workMessage(e: Throwable): String = e.workMessage()
