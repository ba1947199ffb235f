package work.starlings.android.workspace.work

import java.time.ZoneId

import work.starlings.android.api.WorkRoutes

/** Creates a task from the draft for the given subject. */
internal suspend fun WorkStore.saveNewTask(draft: TaskDraft, ref: SubjectRef) {
    // The draft is built using the device's current time zone.
    client.call(
        WorkRoutes.createTask(
            draft.create(ref, ZoneId.systemDefault()),
        ),
    )
}
