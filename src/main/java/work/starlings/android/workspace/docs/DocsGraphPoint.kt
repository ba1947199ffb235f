package work.starlings.android.workspace.docs

/** A position in graph units. */
data class DocsGraphPoint(val x: Double, val y: Double)
