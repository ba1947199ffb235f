package work.starlings.android.host

/** The device clock, in milliseconds. */
internal object CurrentTimeMillis : () -> Long { override fun invoke(): Long = System.currentTimeMillis() }
