/*
 * Maps document source names onto two rail halves, each carrying its own source list.
 */
package work.starlings.android.workspace.docs

public enum class DocsRailHalf(public val sources: List<String>) {
    WORK(listOf("native")),
    LIBRARY(listOf("core", "obsidian"));

    public companion object {
        /**
         * Only native gives WORK; any other name, listed or not, gives LIBRARY.
         */
        public fun of(source: String): DocsRailHalf =
            if (source == "native") WORK else LIBRARY
    }
}
