/*
 * Turns `/work` route strings into WorkRoute values and back. parse strips the fragment and query
 * and reads query parameters into a name map. It then tries the issue, core and record patterns in
 * that order, and falls back on a fixed-name match that ends in Browse. path renders each case,
 * and the shared encode and decode keep path components round-trippable: path components go
 * through decode's strict checks, query values through its lenient plus mode.
 */
package work.starlings.android.workspace.work

import java.io.ByteArrayOutputStream
import work.starlings.contracts.CrmSubjectKind

/**
 * The client-side `/work` sub-navigation.
 *
 * Parses `/work/...` route strings into a [WorkRoute] and renders a [WorkRoute] back into its
 * path. Anything outside `/work` is not this type's to answer.
 */
sealed interface WorkRoute {

    /** `/work/<kind>/<id>` — one record's descriptor page. */
    data class Subject(
        val kind: CrmSubjectKind,
        val id: String,
        val pane: String? = null,
        val taskId: String? = null,
        val create: String? = null,
    ) : WorkRoute

    /** `/work/browse` — the fallback for any other `/work` path. */
    data object Browse : WorkRoute

    /** `/work/task/<id>` — one task. */
    data class Task(val id: String) : WorkRoute

    /** `/work/core/<id>` — a Core entity. */
    data class CoreEntity(val id: String) : WorkRoute

    /** `/work/issue/<owner>/<repo>/<number>` — an issue, referenced as `owner/repo#number`. */
    data class Issue(val owner: String, val repo: String, val number: Long) : WorkRoute {
        /**
         * For owner `o`, repo `r` and number 7 this reads `o/r#7`.
         */
        val reference: String get() = "$owner/$repo#$number"
    }

    /** `/work/contact/<id>` — one contact. */
    data class Contact(val id: String) : WorkRoute

    /** `/work/mine` — the user's own tasks. */
    data object MyTasks : WorkRoute

    /**
     * `/work` — the overview launchpad, optionally carrying the decision, question and follow-up
     * ids read from its query string. `/work/signals` opens it as well.
     */
    data class Overview(
        val focus: Focus,
        val decisionId: String? = null,
        val questionId: String? = null,
        val followUpId: String? = null,
    ) : WorkRoute

    /** The section the overview opens on. */
    enum class Focus { INBOX }

    /**
     * Holds the patterns and codec helpers that parse and path both rely on.
     */
    companion object {
        /**
         * Record kinds that open a Subject page; `task` and `contact` are matched before this set
         * is consulted and get their own routes.
         */
        private val SUBJECT_KINDS =
            setOf("project", "lead", "organization", "event")

        /** Upper bound on a single decoded path component. */
        private const val MAX_ID_LENGTH = 512

        /** The creation kinds a `new` query parameter can name. */
        private val CREATE_KINDS = setOf("task", "issue", "document")

        /** `/work/issue/<owner>/<repo>/<number>`. */
        private val ISSUE_PATH = Regex("^/work/issue/([^/]+)/([^/]+)/(\\d+)/?$")

        /** `/work/<kind>/<id>` — a record's descriptor page. */
        private val RECORD_PATH = Regex("^/work/([a-z]+)/([^/]+)/?$")

        /** `/work/core/<id>`. */
        private val CORE_PATH = Regex("^/work/core/([^/]+)/?$", RegexOption.IGNORE_CASE)

        /**
         * Returns null only for a path outside `/work` or an issue path whose parts fail the
         * checks below; every other `/work` path yields a route, with Browse as the last resort.
         * The core pattern is tried before the record pattern, which also matches
         * `/work/core/<id>`.
         */
        fun parse(route: String): WorkRoute? {
            val beforeHash = route.substringBefore('#')
            val path = beforeHash.substringBefore('?')
            // Query parameters are read by name, not by position.
            val params = beforeHash.substringAfter('?', "")
                .split('&')
                .filter { it.isNotEmpty() }
                .associate {
                    (decode(it.substringBefore('='), plus = true) ?: "") to
                        (decode(it.substringAfter('=', ""), plus = true) ?: "")
                }
            // A parameter that is missing, empty or only whitespace counts as absent, so `?pane=+`
            // gives null; with duplicate names the last occurrence wins, since associate keeps the
            // last pair.
            fun param(name: String): String? = params[name]?.trim().orEmpty().ifEmpty { null }
            // Anything outside `/work` is not this module's route.
            if (!path.equals("/work", ignoreCase = true) && !path.startsWith("/work/", ignoreCase = true)) return null
            ISSUE_PATH.find(path)?.let { hit ->
                val owner = decode(hit.groupValues[1]) ?: return null
                val repo = decode(hit.groupValues[2]) ?: return null
                // A digit run too large for a Long rejects the whole route rather than falling
                // back on Browse.
                val number = hit.groupValues[3].toLongOrNull() ?: return null
                // Owner and repo must not carry a separator or whitespace once decoded.
                if (owner.any { it == '/' || it == '#' || it.isWhitespace() }) return null
                if (repo.any { it == '/' || it == '#' || it.isWhitespace() }) return null
                return Issue(owner, repo, number)
            }
            // If the id fails to decode, parsing falls through to the record pattern and then the
            // fallback.
            CORE_PATH.find(path)?.let { hit ->
                decode(hit.groupValues[1])?.let { return CoreEntity(it) }
            }
            RECORD_PATH.find(path)?.let { hit ->
                val kind = CrmSubjectKind.of(hit.groupValues[1]).value
                // A failed decode skips the record cases, so `/work/task/%ZZ` reaches the fallback
                // with remainder `task/%zz` and becomes Browse.
                val id = decode(hit.groupValues[2])
                if (id != null) {
                    when {
                        kind == "task" -> return Task(id)
                        kind == "contact" -> return Contact(id)
                        kind in SUBJECT_KINDS -> return Subject(
                            kind = CrmSubjectKind.of(kind),
                            id = id,
                            pane = param("pane"),
                            taskId = param("task"),
                            // An unknown creation kind is dropped, not rejected: the route still
                            // opens the record.
                            create = param("new")?.takeIf { it in CREATE_KINDS },
                        )
                    }
                }
            }
            // Strips the `/work` prefix, trailing slashes and case: `/WORK/Mine/` becomes `mine`
            // and so MyTasks, while `/work` and `/work/` both become the empty string and an
            // Overview carrying the query ids.
            return when (Regex("^/work/?", RegexOption.IGNORE_CASE).replace(path, "").trimEnd('/').lowercase()) {
                "" -> Overview(
                    focus = Focus.INBOX,
                    decisionId = param("decision"),
                    questionId = param("question"),
                    followUpId = param("followup"),
                )
                "mine" -> MyTasks
                "signals" -> Overview(focus = Focus.INBOX)
                else -> Browse
            }
        }

        /** Renders [route] as the path [parse] reads back. */
        fun path(route: WorkRoute): String = when (route) {
            is Overview -> "/work"
            is Subject -> buildString {
                // The query carries only pane and task; create is not written, and Overview above
                // drops its focus and ids, so those values do not come back from a round trip
                // through parse.
                append("/work/${route.kind.value}/${encode(route.id)}")
                // Both are read back by [parse].
                val params = listOfNotNull(
                    route.pane?.let { "pane=${encode(it)}" },
                    route.taskId?.let { "task=${encode(it)}" },
                )
                if (params.isNotEmpty()) append("?").append(params.joinToString("&"))
            }
            is Task -> "/work/task/${encode(route.id)}"
            is CoreEntity -> "/work/core/${encode(route.id)}"
            is Issue -> "/work/issue/${encode(route.owner)}/${encode(route.repo)}/${route.number}"
            is Contact -> "/work/contact/${encode(route.id)}"
            Browse -> "/work/browse"
            MyTasks -> "/work/mine"
        }

        /**
         * Percent-decodes one route component as UTF-8. Returns null on a malformed escape and,
         * unless [plus] is set, on an empty, over-long or non-printable result.
         */
        internal fun decode(raw: String, plus: Boolean = false): String? {
            // Raw bytes are collected and decoded together, so a multi-byte escape sequence
            // forms one character.
            val bytes = ByteArrayOutputStream()
            var i = 0
            while (i < raw.length) {
                val c = raw[i]
                when {
                    c == '%' -> {
                        // A `%` needs two following characters that parse as hex: a trailing `%4`
                        // or a `%zz` makes the whole component null. The index moves past both
                        // digits here, and the increment below moves past the `%`.
                        val hex = raw.substring(i + 1, minOf(i + 3, raw.length)).takeIf { it.length == 2 } ?: return null
                        bytes.write(hex.toIntOrNull(16) ?: return null)
                        i += 2
                    }
                    // `plus` is for the query string, where `+` means space.
                    plus && c == '+' -> bytes.write(' '.code)
                    else -> {
                        // A surrogate pair is written together so it encodes as one character.
                        val end = if (c.isHighSurrogate() && i + 1 < raw.length && raw[i + 1].isLowSurrogate()) i + 2 else i + 1
                        bytes.write(raw.substring(i, end).toByteArray(Charsets.UTF_8))
                        i = end - 1
                    }
                }
                i++
            }
            // For `%C3%A9` the two bytes are decoded here together into `é`; other characters were
            // written as their own UTF-8 bytes, so mixed input reassembles in order.
            val decoded = bytes.toString(Charsets.UTF_8.name())
            // Query values skip the path-component checks below.
            if (plus) return decoded
            // Length is counted in UTF-16 chars after decoding, so 512 `%41` escapes pass but 513
            // do not; tab, newline and DEL all reject the component.
            if (decoded.isEmpty() || decoded.length > MAX_ID_LENGTH || decoded.any { it.code < 0x20 || it.code == 0x7f }) return null
            return decoded
        }

        /**
         * Percent-encodes one id for embedding in a link, keeping only ASCII letters, digits and
         * `-_.!~*'()`; [decode] reverses it.
         */
        internal fun encode(value: String): String {
            val out = StringBuilder()
            value.toByteArray(Charsets.UTF_8).forEach { raw ->
                val b = raw.toInt() and 0xff
                val c = b.toChar()
                // The 0x80 bound limits isLetterOrDigit to ASCII letters and digits. Everything
                // else, including space and `%`, is escaped, so `a b` becomes `a%20b`, which
                // decode reads back without needing plus.
                if (b < 0x80 && (c.isLetterOrDigit() || c in "-_.!~*'()")) out.append(c)
                else out.append("%%%02X".format(b))
            }
            return out.toString()
        }

    }
}
