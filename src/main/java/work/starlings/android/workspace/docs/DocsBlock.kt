/*
 * Fixed set of blocks, each carrying a lowercase string id that matches its constant name.
 */
package work.starlings.android.workspace.docs

enum class DocsBlock(val id: String) {
    EXPLORE("explore"),
    WORK("work"),
    PROJECTS("projects"),
    LEADS("leads"),
    PARTNERS("partners"),
    FOLDERS("folders"),
    LIBRARY("library"),
}
