package work.starlings.android.workspace.work

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import work.starlings.android.core.ui.CoreDoor
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.wireJson

/**
 * One pane's content in the work surface.
 *
 * Sealed, so every `when` over a page is exhaustive: adding an entry here
 * shows up as a compile error everywhere a page is handled.
 *
 * Every page is named, so every one can be encoded and restored through
 * [encode] and [decode].
 */
internal sealed interface WorkPage {

    /// The browse page.
    data object Browse : WorkPage

    /// The user's tasks.
    data object MyTasks : WorkPage

    /// A contact, as a page.
    data class Contact(val id: String) : WorkPage

    /// A task's detail.
    data class Task(
        val task: CrmTaskWire,

        /// The subject the task belongs to, or null when it has none.
        val subject: SubjectRef?,
    ) : WorkPage

    /// A task shown by id alone.
    data class MineTask(val id: String) : WorkPage

    /// A project page, kept with its id and name.
    data class Keep(
        val projectId: String? = null,
        val projectName: String? = null,
    ) : WorkPage

    /// A subject, as a page.
    data class Subject(val subject: SubjectRef) : WorkPage

    data class Core(val door: CoreDoor) : WorkPage

    /// A fetched issue, with the project it belongs to, if any.
    data class Issue(
        val issue: CrmIssueWire,
        val projectId: String?,
    ) : WorkPage

    /// An issue named by owner, repo and number, with an optional project.
    data class IssueRef(
        val owner: String,
        val repo: String,
        val number: Long,
        val projectId: String? = null,
    ) : WorkPage

    companion object {

        /**
         * Persist a page as a flat JSON object.
         *
         * Null fields are left out; numbers stay numbers and every other
         * value is written as its string form.
         */
        fun encode(page: WorkPage): String = JsonObject(
            buildMap<String, Any?> {
                // This takes any value and leaves the conversion to the mapping below. Numbers
                // stay numbers and everything else becomes its string form.
                fun s(k: String, v: Any?) {
                    put(k, v)
                }
                fun el(k: String, v: JsonElement?) {
                    put(k, v)
                }

                // Each new page needs a tag here and a matching branch in decode. Otherwise decode
                // falls to else and returns null.
                when (page) {
                    Browse -> s("page", "browse")
                    MyTasks -> s("page", "myTasks")

                    is Core -> {
                        s("page", "core")
                        // These keys share the flat object with "page". Because they are added
                        // after the tag, a key named "page" here would replace it.
                        putAll(CoreDoor.encode(page.door))
                    }

                    is Contact -> {
                        s("page", "contact"); s("id", page.id)
                    }

                    is MineTask -> {
                        s("page", "mine"); s("id", page.id)
                    }

                    is Keep -> {
                        s("page", "keep")
                        // Keep, Issue and IssueRef all store their project id under the same
                        // "project" key.
                        s("project", page.projectId)
                        s("projectName", page.projectName)
                    }

                    is Task -> {
                        s("page", "task")
                        // The wire object stays a nested JsonElement. mapNotNull passes it through
                        // unchanged instead of turning it into a string.
                        el("task", wireJson.encodeToJsonElement(CrmTaskWire.serializer(), page.task))
                        page.subject?.let { sr ->
                            s("kind", sr.kind.value)
                            s("subjectId", sr.id)
                            s("title", sr.title)
                        }
                    }

                    is Subject -> {
                        s("page", "subject")
                        s("kind", page.subject.kind.value)
                        s("subjectId", page.subject.id)
                        s("title", page.subject.title)
                    }

                    // A fetched fact, persisted whole, with its project.
                    is Issue -> {
                        s("page", "issue")
                        el("issue", wireJson.encodeToJsonElement(CrmIssueWire.serializer(), page.issue))
                        s("project", page.projectId)
                    }

                    is IssueRef -> {
                        s("page", "issueRef")
                        s("owner", page.owner)
                        s("repo", page.repo)
                        // The number is written as a JSON number, and decode reads it back with
                        // longOrNull.
                        s("number", page.number)
                        s("project", page.projectId)
                    }
                }
            }.mapNotNull { (k, v) ->
                when (v) {
                    // Null fields are dropped, so on decode an absent key reads as null. A Keep
                    // with no id and no name is stored as just the page tag.
                    null -> null
                    is kotlinx.serialization.json.JsonElement -> k to v
                    is Number -> k to JsonPrimitive(v)
                    else -> k to JsonPrimitive(v.toString())
                }
            }.toMap()
        ).toString()

        /// Reads a page written by [encode]; null for an unknown or unreadable line.
        fun decode(line: String): WorkPage? = runCatching {
            // Any failure, including bad JSON, a missing required key or a nested value read as a
            // string, makes decode return null instead of throwing.
            val o = wireJson.parseToJsonElement(line).jsonObject
            fun s(k: String): String? = o[k]?.jsonPrimitive?.content
            when (s("page")) {
                "browse" -> Browse
                "myTasks" -> MyTasks
                "core" -> CoreDoor.decode(::s)?.let { Core(it) }
                "contact" -> Contact(requireNotNull(s("id")))
                "mine" -> MineTask(requireNotNull(s("id")))
                "keep" -> Keep(projectId = s("project"), projectName = s("projectName"))
                "task" -> Task(
                    task = wireJson.decodeFromJsonElement(
                        CrmTaskWire.serializer(),
                        requireNotNull(o["task"]),
                    ),
                    subject = s("subjectId")?.let {
                        // A subject is rebuilt only when subjectId is present. In that case kind
                        // is required and a missing title becomes an empty string.
                        SubjectRef(
                            CrmSubjectKind.of(requireNotNull(s("kind"))),
                            it,
                            s("title").orEmpty(),
                        )
                    },
                )
                "subject" -> Subject(
                    SubjectRef(
                        CrmSubjectKind.of(requireNotNull(s("kind"))),
                        requireNotNull(s("subjectId")),
                        s("title").orEmpty(),
                    ),
                )
                "issue" -> Issue(
                    issue = wireJson.decodeFromJsonElement(
                        CrmIssueWire.serializer(),
                        requireNotNull(o["issue"]),
                    ),
                    projectId = s("project"),
                )
                "issueRef" -> IssueRef(
                    owner = requireNotNull(s("owner")),
                    repo = requireNotNull(s("repo")),
                    number = requireNotNull(requireNotNull(o["number"]).jsonPrimitive.longOrNull),
                    projectId = s("project"),
                )
                else -> null
            }
        }.getOrNull()
    }
}
