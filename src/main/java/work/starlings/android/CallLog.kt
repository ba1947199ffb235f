/*
 * Writes one JSON-lines diagnostics file per call attempt under the app's files directory, and
 * folds some events and samples into a running Summary. begin must run first: it prunes old files,
 * picks the file, starts the clock, resets the summary and writes a device event. Until then,
 * event drops everything, counters included. sample reads memory, power, thermal, battery, network
 * and audio values, raises the summary maxima and logs them through event. end stamps duration and
 * final battery, logs a summary event and returns a copy.
 */
package work.starlings.android

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * No-content call record. Every event is one JSON line; a sample adds process
 * PSS, memory state, battery level and temperature, device thermal status,
 * network transport, and per-stream audio readings.
 *
 * Content privacy note: counts and states only.
 */
class CallLog(private val context: Context) {

    /** What a finished call looked like. */
    data class Summary(
        var durationS: Long = 0,
        var reconnects: Int = 0,
        var interruptions: Int = 0,
        var backgroundS: Long = 0,
        var maxPssMb: Int = 0,
        var batteryStart: Int = -1,
        var batteryEnd: Int = -1,
        var maxThermal: Int = 0,
        var maxBatteryTempC: Double = 0.0,
        var maxParticipants: Int = 0,
    )

    private val dir = File(context.filesDir, "diagnostics")
    private var file: File? = null
    val current: File? get() = file
    private var startedAt = 0L
    private val summary = Summary()

    /** Opens a new log for a call attempt, keeping only the most recent [KEEP] files. */
    fun begin() {
        dir.mkdirs()
        // Names are UTC yyyyMMdd-HHmmss, so descending name order is newest first. Pruning runs
        // before the new file exists, so up to KEEP + 1 files remain after begin.
        dir.listFiles()?.sortedByDescending { it.name }?.drop(KEEP)?.forEach { it.delete() }
        startedAt = SystemClock.elapsedRealtime()
        // Two begins within the same second get the same name, and the second call's lines are
        // appended to the existing file.
        file = File(dir, FILE_NAME.format(Instant.now()) + ".jsonl")
        summary.apply {
            durationS = 0; reconnects = 0; interruptions = 0; backgroundS = 0
            // Starting battery is read here, so battery_start_pct reflects the moment begin ran.
            maxPssMb = 0; batteryStart = batteryPercent(); batteryEnd = -1
            maxThermal = 0; maxBatteryTempC = 0.0; maxParticipants = 0
        }
        event(
            "device",
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "sdk" to Build.VERSION.SDK_INT,
            "app" to BuildConfig.VERSION_NAME,
            "build" to BuildConfig.GIT_COMMIT,
        )
    }

    fun event(kind: String, vararg fields: Pair<String, Any?>) {
        // A null file means begin has not run, so neither the line nor the reconnect and
        // interruption counts are recorded.
        val f = file ?: return
        val line = buildJsonObject {
            // Monotonic offset from begin. For example, begin at 50000 ms and an event at 53250 ms
            // gives t_ms 3250.
            put("t_ms", SystemClock.elapsedRealtime() - startedAt)
            put("at", WALL.format(Instant.now()))
            put("kind", kind)
            for ((key, value) in fields) put(key, primitive(value))
        }
        // Write failures are swallowed, and the counters below still update.
        runCatching { f.appendText("$line\n") }
        // Counting keys on the exact kind string, so any other spelling is logged but not counted.
        when (kind) {
            "reconnecting" -> summary.reconnects++
            "audio_focus_lost" -> summary.interruptions++
        }
    }

    /** Adds time spent in the background, in whole seconds. */
    fun backgroundFor(ms: Long) { summary.backgroundS += ms / 1000 }

    fun sample(
        participants: Int,
        audio: List<AudioProbe.Reading>,
        extra: Array<Pair<String, Any?>>,
    ) {
        // getPss reports kilobytes, and integer division truncates to MB. For example, 153600 KB
        // gives 150.
        val pss = (Debug.getPss() / 1024).toInt()
        val pm = context.getSystemService(PowerManager::class.java)!!
        val thermal = pm.currentThermalStatus
        // A NaN forecast becomes null and is written as JSON null.
        val headroom = pm.getThermalHeadroom(10).takeUnless { it.isNaN() }?.toDouble()
        var battTemp = 0.0
        var charging = false
        // A null receiver returns the sticky battery broadcast without registering anything.
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let {
            // The extra is in tenths of a degree, so 312 becomes 31.2 °C.
            battTemp = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
            // Any nonzero plug type, such as AC, USB or wireless, counts as charging.
            charging = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        }
        val memInfo = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(memInfo)

        summary.apply {
            maxPssMb = maxOf(maxPssMb, pss)
            maxThermal = maxOf(maxThermal, thermal)
            // The maximum starts at 0.0, so readings below zero never raise it.
            maxBatteryTempC = maxOf(maxBatteryTempC, battTemp)
            maxParticipants = maxOf(maxParticipants, participants)
        }

        val fields = buildList<Pair<String, Any?>> {
            add("participants" to participants)
            add("pss_mb" to pss)
            add("low_memory" to memInfo.lowMemory)
            add("battery_pct" to batteryPercent())
            add("charging" to charging)
            add("battery_temp_c" to battTemp)
            add("thermal_status" to thermal)
            add("thermal_headroom_10s" to headroom)
            add("network" to network())
            // Extra pairs follow the fixed ones. In the JSON object, a later pair with the same
            // key replaces the earlier value.
            addAll(extra)
            // Each reading adds four keys built from its label. For example, label mic yields
            // audio_mic_fps, audio_mic_hz, audio_mic_ch and audio_mic_gap_ms.
            for (r in audio) {
                add("audio_${r.label}_fps" to r.framesPerSecond)
                add("audio_${r.label}_hz" to r.sampleRate)
                add("audio_${r.label}_ch" to r.channels)
                add("audio_${r.label}_gap_ms" to r.maxGapMs)
            }
        }
        event("sample", *fields.toTypedArray())
    }

    fun end(reason: String): Summary {
        // Truncated to whole seconds, so 89999 ms gives 89.
        summary.durationS = (SystemClock.elapsedRealtime() - startedAt) / 1000
        summary.batteryEnd = batteryPercent()
        event(
            "summary",
            "reason" to reason,
            "duration_s" to summary.durationS,
            "reconnects" to summary.reconnects,
            "interruptions" to summary.interruptions,
            "background_s" to summary.backgroundS,
            "max_pss_mb" to summary.maxPssMb,
            "battery_start_pct" to summary.batteryStart,
            "battery_end_pct" to summary.batteryEnd,
            "max_thermal_status" to summary.maxThermal,
            "max_battery_temp_c" to summary.maxBatteryTempC,
            "max_participants" to summary.maxParticipants,
        )
        // Returns a copy, so a later begin resetting the shared summary does not alter what the
        // caller holds.
        return summary.copy()
    }

    private fun batteryPercent(): Int =
        context.getSystemService(BatteryManager::class.java)!!
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    private fun network(): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // No active network, or no capabilities for it, logs as none.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // The first matching transport wins, so a network reporting both Wi-Fi and VPN transports
        // is logged as wifi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }

    /**
     * Numbers and booleans keep their JSON types, null becomes JSON null, and anything else is
     * written as its toString text.
     */
    private fun primitive(v: Any?): JsonElement = when (v) {
        null -> JsonPrimitive(null as String?)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    private companion object {
        val WALL: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
        /**
         * The UTC zone is required because an Instant carries no calendar fields for a pattern
         * formatter. Without it, format would throw.
         */
        val FILE_NAME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
        const val KEEP = 20
    }
}
