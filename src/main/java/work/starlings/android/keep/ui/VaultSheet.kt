package work.starlings.android.keep.ui

/** The sheets that can be shown for a vault. */
internal enum class VaultSheet { NEW_ITEM, MEMBERS, ACTIVITY }
