package work.starlings.android.workspace.work

/** Which multi-document control raised the picker. */
internal enum class DocumentsSheet { NEW, LINK }
