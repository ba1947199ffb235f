package work.starlings.android

/** A span identified by [id], running from [start] to [end]. */
data class TimedSpan(val id: String, val start: Long, val end: Long)
