package work.starlings.android.workspace.work

/** Which multi-document control raised the picker. */
enum class DocumentsSheet { NEW, LINK }
