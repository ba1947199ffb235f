/*
 * Turns a transcript view into a plain-text or Markdown meeting document, with a matching file
 * name. input maps the view into an Input. format then runs lines, which drops struck and blank
 * lines, normalises whitespace and resolves speaker names, and facts, which builds the header.
 * Both date and fileName resolve the zone the same way, so the printed date and the date in the
 * file name agree. All work is on immutable values, so calls can come in any order.
 */
package work.starlings.android

import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

import work.starlings.contracts.TranscriptViewResponse

/** Builds exportable meeting documents. */
object TranscriptExport {
    /**
     * Used only when both the rename and the line's own speaker name are blank after whitespace
     * collapsing.
     */
    private const val UNNAMED_SPEAKER = "Speaker"

    data class Line(
        val id: String,
        val speakerId: String,
        val speakerName: String,
        val startsAtMs: Long,
        val text: String,
    )

    /**
     * The extension is placed after the final dot by fileName.
     */
    enum class Format(val extension: String) {
        MARKDOWN(""),
        TEXT("txt"),
    }

    /**
     * Lines whose ids are in [struck] are left out of an export, and [renames] replaces speaker
     * names by speaker id.
     */
    data class Input(
        val title: String,
        val startedAt: Long,
        val timeZone: String?,
        val subject: String? = null,
        val attendees: List<String> = emptyList(),
        val link: String? = null,
        val lines: List<Line>,
        val struck: Set<String> = emptySet(),
        val renames: Map<String, String> = emptyMap(),
    )

    /** Returns the web-app path of a meeting. */
    fun permalinkPath(room: String, meetingId: String): String {
        /**
         * Each UTF-8 byte is tested and escaped on its own, so a multi-byte character becomes
         * several escaped bytes.
         */
        fun encodeComponent(value: String): String = value.encodeToByteArray().map { byte ->
            val character = byte.toInt() and 0xff
            val safe = character in 'a'.code..'z'.code || character in 'A'.code..'Z'.code || character in '0'.code..'9'.code
                || "".contains(character.toChar())
            if (safe) {
                character.toChar()
            } else {
                '%' + "".format(character)
            }
        }.joinToString("")
        /**
         * Room and meeting id are encoded separately and joined under a fixed prefix.
         */
        return "/meetings/${encodeComponent(room)}/${encodeComponent(meetingId)}"
    }

    fun permalink(origin: String, room: String, meetingId: String): String =
        origin.trim(*charArrayOf()) + permalinkPath(room, meetingId)

    /**
     * Milliseconds are truncated to whole seconds, and negatives clamp to zero. Hours do not wrap,
     * so 3725000 gives 01:02:05.
     */
    fun clock(ms: Long): String =
        maxOf(0L, ms / 1000).let { seconds -> listOf(seconds / 3600, (seconds % 3600) / 60, seconds % 60).joinToString(":") { it.toString().padStart(2, '0') } }

    /** Collapses whitespace runs into single spaces and drops leading and trailing whitespace. */
    private fun oneLine(value: String): String = buildString {
        // A space is only queued when text was already written and only emitted before the next
        // visible code point. So "  a \t b " becomes "a b".
        var pendingSpace = false
        var index = 0
        while (index < value.length) {
            // Walks code points rather than chars, so surrogate pairs are copied intact.
            val codePoint = value.codePointAt(index)
            index += Character.charCount(codePoint)
            if (codePoint.isTranscriptWhitespace()) {
                pendingSpace = isNotEmpty()
            } else {
                if (pendingSpace) append(' ')
                appendCodePoint(codePoint)
                pendingSpace = false
            }
        }
    }

    /**
     * An explicit list that also counts no-break spaces and U+FEFF as whitespace.
     */
    private fun Int.isTranscriptWhitespace(): Boolean =
        this in 0x09..0x0d || this == 0x20 || this == 0xa0 || this == 0x1680 ||
            this in 0x2000..0x200a || this == 0x2028 || this == 0x2029 ||
            this == 0x202f || this == 0x205f || this == 0x3000 || this == 0xfeff

    fun lines(input: Input): List<Line> = input.lines.mapNotNull { line ->
        if (line.id in input.struck) return@mapNotNull null
        val text = oneLine(line.text)
        // Lines that are empty after collapsing are dropped, not kept as blank entries.
        if (text.isEmpty()) return@mapNotNull null
        // Name precedence is a non-blank rename for the speaker id, then the line's own name, then
        // UNNAMED_SPEAKER. id and startsAtMs are kept unchanged.
        val name = oneLine(input.renames[line.speakerId].orEmpty())
            .ifEmpty { oneLine(line.speakerName).ifEmpty { UNNAMED_SPEAKER } }
        line.copy(speakerName = name, text = text)
    }

    /**
     * Date always comes first. Attendees, Subject and Link follow in that order, each only when
     * non-empty.
     */
    private fun facts(input: Input): List<Pair<String, String>> = buildList {
        add("Date" to date(input.startedAt, input.timeZone))
        attendees(input).takeIf { it.isNotEmpty() }?.let { add("Attendees" to it.joinToString(", ")) }
        oneLine(input.subject.orEmpty()).takeIf { it.isNotEmpty() }?.let { add("Subject" to it) }
        oneLine(input.link.orEmpty()).takeIf { it.isNotEmpty() }?.let { add("Link" to it) }
    }

    fun attendees(input: Input): List<String> {
        // A non-blank declared list replaces speaker names entirely rather than merging with them.
        val declared = input.attendees.map(::oneLine).filter(String::isNotEmpty)
        // The fallback uses filtered lines, so speakers heard only in struck or blank lines are
        // not listed.
        val names = declared.ifEmpty { lines(input).map { it.speakerName } }
        // Keeps first-seen order and compares names exactly, so differing case stays separate.
        return names.distinct()
    }

    /** Resolves a zone ID, falling back to UTC when it is missing or not recognised. */
    private fun zone(id: String?): ZoneId =
        id?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneOffset.UTC

    /** Returns the zone ID, or "UTC" when it is missing or not recognised. */
    private fun zoneName(id: String?): String = id?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: "UTC"

    /**
     * Returns the date as yyyy-MM-dd and the time as HH:mm, so seconds are dropped. For example, 0
     * in UTC gives 1970-01-01 and 00:00.
     */
    private fun wallClock(startedAt: Long, zone: ZoneId): Pair<String, String> {
        val instant = Instant.ofEpochMilli(startedAt).atZone(zone)
        return "${instant.year}-${instant.monthValue.two()}-${instant.dayOfMonth.two()}" to
            "${instant.hour.two()}:${instant.minute.two()}"
    }

    private fun Int.two(): String = toString().padStart(2, '0')

    /**
     * For example, 0 with a null zone gives "1970-01-01 00:00 (UTC)".
     */
    fun date(startedAt: Long, timeZone: String?): String =
        wallClock(startedAt, zone(timeZone)).let { (day, time) -> "$day $time (${zoneName(timeZone)})" }

    /** Builds the export input for a transcript view. */
    fun input(
        view: TranscriptViewResponse,
        untitled: String,
        origin: String,
        timeZone: String = ZoneId.systemDefault().id,
    ): Input {
        // struck and renames keep their empty defaults. The zone defaults to the device zone at
        // call time.
        val material = view.artifact
        return Input(
            title = material.title ?: untitled,
            startedAt = material.startedAt,
            timeZone = timeZone,
            subject = view.category.subjectTitle,
            attendees = view.attendees ?: emptyList(),
            link = permalink(origin, material.roomSlug, material.meetingId),
            lines = material.transcript.map { line ->
                Line(
                    id = line.id,
                    speakerId = line.speakerId,
                    speakerName = line.speakerName,
                    startsAtMs = line.startsAtMs,
                    text = line.text,
                )
            },
        )
    }

    fun format(input: Input, format: Format): String {
        // A title that is blank after collapsing prints as "Meeting". The file name uses the raw
        // title instead.
        val title = oneLine(input.title).ifEmpty { "Meeting" }
        val details = facts(input)
        val lines = lines(input)
        return when (format) {
            // Lines are separated by blank lines, as in "**Speaker** (00:01:05): hi".
            Format.MARKDOWN -> buildString {
                appendLine("# $title")
                appendLine()
                details.forEach { (label, value) -> appendLine("- $label: $value") }
                appendLine()
                appendLine("## Transcript")
                appendLine()
                if (lines.isEmpty()) append("No transcript.")
                else lines.joinTo(this, "\n\n") { "**${it.speakerName}** (${clock(it.startsAtMs)}): ${it.text}" }
                appendLine()
            }

            // One line per entry, as in "[00:01:05] Speaker: hi".
            Format.TEXT -> buildString {
                appendLine(title)
                details.forEach { (label, value) -> appendLine("$label: $value") }
                appendLine()
                if (lines.isEmpty()) append("No transcript.")
                else lines.joinTo(this, "\n") { "[${clock(it.startsAtMs)}] ${it.speakerName}: ${it.text}" }
                appendLine()
            }
        }
    }

    fun fileName(title: String, startedAt: Long, timeZone: String?, format: Format): String {
        // NFKD splits accented letters, and dropping U+0300–U+036F removes the accents. So "Café
        // Q&A!" becomes "cafe q&a!".
        val normalized = Normalizer.normalize(title, Normalizer.Form.NFKD)
            .filter { it.code !in 0x0300..0x036f }
            .lowercase(Locale.ROOT)
        // Runs of other characters become a single dash between letters and digits.
        val slug = buildString {
            var pendingDash = false
            for (ch in normalized) {
                if (ch in 'a'..'z' || ch in '0'..'9') {
                    // Dashes are only written before a kept character. So leading and trailing
                    // runs vanish, and "cafe q&a!" becomes "cafe-q-a".
                    if (pendingDash && isNotEmpty()) append('-')
                    append(ch)
                    pendingDash = false
                } else {
                    pendingDash = true
                }
            }
        }
            .take(60)
            .trimEnd(*charArrayOf())
            .ifEmpty { "transcript" }
        // The date is the meeting's local start date.
        val day = wallClock(startedAt, zone(timeZone)).first
        // For example, "cafe-q-a-1970-01-01.txt" for TEXT.
        return "$slug-$day.${format.extension}"
    }
}
