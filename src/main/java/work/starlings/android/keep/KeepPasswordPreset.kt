/*
 * Defines a fixed list of named password presets, each pairing a short id and a display title with
 * one of the shared option sets from KeepPasswordOptions.
 */
package work.starlings.android.keep

/** Quick presets. */
data class KeepPasswordPreset(val id: String, val title: String, val options: KeepPasswordOptions) {
    companion object {
        /**
         * Built once, on first use of the companion, it holds five presets in declaration order,
         * and all their ids are distinct.
         */
        val all = listOf(
            KeepPasswordPreset("strong", "Strong · 20", KeepPasswordOptions.strong),
            KeepPasswordPreset("long", "Long · 32", KeepPasswordOptions.long),
            KeepPasswordPreset("alnum", "No symbols · 24", KeepPasswordOptions.alphanumeric),
            KeepPasswordPreset("readable", "Readable groups", KeepPasswordOptions.readable),
            KeepPasswordPreset("pin", "PIN · 6 digits", KeepPasswordOptions.pin)
        )
    }
}
