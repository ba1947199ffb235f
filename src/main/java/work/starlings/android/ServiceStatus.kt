package work.starlings.android

/** A service answer with the given HTTP status. */
class ServiceStatus(val status: Int) : Exception("HTTP $status")
