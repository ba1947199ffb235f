package work.starlings.android.workspace.work

import work.starlings.android.api.Answer
import work.starlings.android.api.Route
import work.starlings.contracts.CardLinesResponse
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadQuestionAnswer

/** The card-lines read: the lines said about a card, and how they are shown. */
object CardLines {

    /** The read for one card. */
    fun route(kind: String, id: String): Route<CardLinesResponse> = Route(
        "GET",
        listOf("card-lines"),
        listOf("kind" to kind, "id" to id),
        answer = Answer.Wire(CardLinesResponse.serializer()),
        failure = "Couldn’t load what was said about this",
    )

    /** The answer for every answered question in the lines, keyed by the id of
     *  the question it answers. */
    fun answers(lines: List<ThreadMessageWire>): Map<String, ThreadQuestionAnswer> =
        lines.mapNotNull { line -> line.questionAnswer?.let { it.questionMessageId to it } }.toMap()

    /** The lines the card displays: answers are shown with their questions
     *  rather than as separate entries. */
    fun shown(lines: List<ThreadMessageWire>): List<ThreadMessageWire> =
        lines.filter { it.questionAnswer == null }
}
