package work.starlings.android.core.ui

import work.starlings.android.core.CoreRules

// Core-shell navigation helpers. A related record whose entity has a work
// subject kind opens on the work surface through `openWorkSubject`; any other
// record pushes a `CoreDoor.Record` node onto the core back stack.
class CoreNavigation(
    val push: (CoreDoor) -> Unit,
    val back: () -> Unit,
    val openWorkSubject: (kind: String, id: String, title: String) -> Unit,
) {
    fun openRelated(entity: String, id: String, title: String?) {
        // A non-null kind sends the record to the work surface with a null title turned into "";
        // otherwise CoreDoor.Record keeps the title nullable.
        val kind = CoreRules.workSubjectKind(entity)
        if (kind != null) openWorkSubject(kind, id, title.orEmpty())
        else push(CoreDoor.Record(entity, id, title))
    }
}
