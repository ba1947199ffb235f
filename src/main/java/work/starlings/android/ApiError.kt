package work.starlings.android

/** A non-2xx response: [status] and the error [code], when there is one. */
class ApiError(
    val status: Int,
    val code: String?,
) : Exception("HTTP $status ${code ?: ""}".trim())
