package work.starlings.android.share

/** Where a share stands in the sheet: editable, being sent, kept for later, or sent. */
enum class Phase { READY, SAVING, QUEUED, SENT }
