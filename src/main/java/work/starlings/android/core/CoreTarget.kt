package work.starlings.android.core

/** An entity reference with an optional title. */
data class CoreTarget(val entity: String, val id: String, val title: String?)
