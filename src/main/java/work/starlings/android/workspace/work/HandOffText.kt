package work.starlings.android.workspace.work

import android.content.res.Resources
import work.starlings.android.MentionMatching
import work.starlings.android.R

/**
 * The pure text pieces of the shared hand-off surface.
 */
object HandOffText {
    /**
     * The first line of the hand-off card. An issue is named by number; a task has none and is named
     * by its verb phrase.
     */
    fun cardLine(r: Resources, issueNumber: Long?, title: String): String =
        if (issueNumber != null) "Take #$issueNumber: $title" else r.getString(R.string.work_take_this_task, title)

    /**
     * Address the text to the agent with a leading @mention built from the local part of its e-mail.
     */
    fun addressed(text: String, agentEmail: String): String =
        "@${MentionMatching.localPart(agentEmail)} $text"

    /**
     * The message a hand-off posts: the card line, the done-when line and the deliverable line, one
     * per line.
     */
    fun message(r: Resources, cardLine: String, doneWhen: String, deliverable: String): String =
        listOf(
            cardLine,
            r.getString(R.string.work_done_when_line, doneWhen),
            r.getString(R.string.work_deliverable_line, deliverable),
        ).joinToString("\n")
}
