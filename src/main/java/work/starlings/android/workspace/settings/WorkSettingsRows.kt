package work.starlings.android.workspace.settings

import work.starlings.android.workspace.work.WorkInbox

/** The Work settings logic: which kinds are offered, and the notification
 *  rows. */
object WorkSettingsRows {

    /** The kinds shown in the settings rows, each with the module the space
     *  must hold for it to be offered (null = always). */
    enum class ShownKind(val kind: String, val module: String?) {
        /**
         * Declaration order is the row order, because offered filters entries in sequence.
         */
        PROJECT("project", null),
        LEAD("lead", "sales"),
        ORGANIZATION("organization", "partners"),
        EVENT("event", "events"),
    }

    /** The kinds offered for a space's modules (null = all offered). */
    fun offered(workModules: List<String>?): List<ShownKind> = ShownKind.entries.filter { kind ->
        val module = kind.module
        // A null module list disables filtering, and PROJECT, with no module, is always offered.
        module == null || workModules == null || module in workModules
    }

    /** The hidden kinds for the switches: the explicit list, else `lead`
     *  hidden unless sales is enabled. */
    fun hiddenKinds(hidden: List<String>?, salesEnabled: Boolean): List<String> =
        hidden ?: if (salesEnabled) emptyList() else listOf("lead")

    /** A kind switch flipped; the `shown` rows on screen map to the saved
     *  `hidden` list. */
    fun toggled(hidden: List<String>, kind: String, shown: Boolean): List<String> {
        // Removing first keeps each kind at most once: hiding lead twice gives [lead], not [lead,
        // lead].
        val rest = hidden.filter { it != kind }
        // Other entries keep their order.
        return if (shown) rest else rest + kind
    }

    /** The available sources, in the inbox's own order. */
    fun inboxSources(available: List<String>): List<String> =
        WorkInbox.filterSources.filter { it in available }

    /** Whether `source` counts as on. An absent `mention` follows `talk`;
     *  any other absent key is on. */
    fun isOn(stored: Map<String, Boolean>, source: String): Boolean = stored[source]
        ?: (if (source == "mention") stored["talk"] else null)
        ?: true

    /** `sales` can only be flipped on when sales is enabled. */
    fun isEnabled(source: String, salesEnabled: Boolean): Boolean = when (source) {
        "sales" -> salesEnabled
        else -> true
    }
}
