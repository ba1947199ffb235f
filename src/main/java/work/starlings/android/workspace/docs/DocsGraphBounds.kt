package work.starlings.android.workspace.docs

/** A rectangle in graph units: its top-left corner and its size. */
data class DocsGraphBounds(val x: Double, val y: Double, val width: Double, val height: Double)
