/*
 * A resolved edge, given as source and target indices into the node list.
 */
package work.starlings.android.workspace.docs

data class DocsGraphLink(val source: Int, val target: Int)
