package work.starlings.android.workspace.docs

/** The pages the menu can show: the root, or one of its sub-pages. */
internal enum class MenuPage { ROOT, FILE, FOLDER, CATEGORY, PROJECT, LEAD, PARTNER }
