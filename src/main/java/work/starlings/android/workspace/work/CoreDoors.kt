package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectWire

/**
 * Doors from the workspace into the family apps: [url] resolves a subject to its URL, [open] opens one.
 */
class CoreDoors(
    /** The subject's family URL, or null when it resolves to none. */
    val url: (CrmSubjectWire) -> String?,
    /** Opens a URL. */
    val open: (String) -> Unit,
)
