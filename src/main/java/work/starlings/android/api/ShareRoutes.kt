package work.starlings.android.api

import work.starlings.contracts.QuickNoteCreate
import work.starlings.contracts.QuickNoteResponse
import work.starlings.contracts.QuickNoteSource

/**
 * Every note sent here is tagged QuickNoteSource.HOME, whatever app shared it, and id is sent as
 * id. This is the only route in these files that lists a SnapshotWrite.
 */
object ShareRoutes {
    /** Create the Quick Note from an Android share (`POST /quick-notes`). */
    fun createQuickNote(body: String, id: String, capturedAt: Long): Route<QuickNoteResponse> = Route(
        "POST",
        listOf("quick-notes"),
        body = json(
            QuickNoteCreate.serializer(),
            QuickNoteCreate(
                body = body,
                source = QuickNoteSource.HOME,
                id = id,
                capturedAt = capturedAt,
            ),
        ),
        answer = Answer.Wire(QuickNoteResponse.serializer()),
        failure = "Couldn’t save Quick Note",
        writes = listOf(SnapshotWrite.QUICK_NOTE_WRITE),
    )
}
