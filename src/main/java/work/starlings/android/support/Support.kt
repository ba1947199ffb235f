package work.starlings.android.support

import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import java.util.TimeZone

/** Support page link, recent request id and device details for support requests. */
object Support {
    const val PATH = "/support"

    /**
     * Id and time are replaced together as one pair, so a reader never matches one id with
     * another's time.
     */
    @Volatile private var last: Pair<String, Long>? = null

    /** Remembers [id] with the current time as the most recent request id. */
    fun noteRequestId(id: String?) {
        // Null or empty ids keep the previous id.
        if (!id.isNullOrEmpty()) last = id to System.currentTimeMillis()
    }

    /** The request id noted within the last 10 minutes, if any. */
    fun getRecentRequestId(): String? = last?.takeIf {
        // The id expires at exactly 600,000 ms of age.
        System.currentTimeMillis() - it.second < 10 * 60 * 1000L
    }?.first

    val appVersion: String
        get() = "7.7.8 (4278)"

    private val _requested: MutableState<Boolean> = mutableStateOf(false)
    internal val requested get() = _requested

    fun open() {
        _requested.value = true
    }

    fun pageUrl(origin: String): String {
        // Trailing slashes are trimmed, so an origin ending in "/" gets no doubled slash before
        // the path.
        val builder = Uri.parse(origin.trimEnd('/').plus(PATH)).buildUpon()
            .appendQueryParameter("from", "android")
            .appendQueryParameter("version", appVersion)
        getRecentRequestId()?.let { builder.appendQueryParameter("request", it) }
        return builder.build().toString()
    }

    /** Plain-text environment details for support requests. */
    fun debugDetails(): String = listOf(
        "App: Android $appVersion",
        "System: Android ${Build.VERSION.RELEASE}",
        "Device: ${Build.MANUFACTURER} ${Build.MODEL}",
        "Time zone: ${TimeZone.getDefault().id}",
        "Language: ${Locale.getDefault().toLanguageTag()}",
    ).joinToString("\n")
}
