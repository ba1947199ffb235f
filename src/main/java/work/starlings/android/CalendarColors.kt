package work.starlings.android

/** Colours for the native calendar timeline. */
internal object CalendarColors {
    /** Fallback colours for calendars that bring none of their own. */
    val palette: List<Long> =
        listOf(
            rgb(0.22, 0.47, 0.90),
            rgb(0.83, 0.18, 0.18),
            rgb(0.15, 0.55, 0.38),
            rgb(0.61, 0.35, 0.71),
            rgb(0.90, 0.49, 0.13),
            rgb(0.18, 0.66, 0.66),
            rgb(0.75, 0.22, 0.47),
            rgb(0.40, 0.45, 0.53),
        )

    /** The marker colour of the Global Interest calendar. */
    val globalInterest: Long = rgb(0.71, 0.835, 0.208)

    /**
     * floorMod keeps any index in range. fallback(9) is palette[1], and fallback(-1) is
     * palette[7].
     */
    fun fallback(index: Int): Long = palette[Math.floorMod(index, palette.size)]

    /** Parse a `#rrggbb` colour (the `#` is optional), or null. */
    fun hex(value: String?): Long? {
        val hex = value?.trim()?.removePrefix("#") ?: return null
        if (hex.length != 6) return null
        // Parsed colours get full alpha: "ff0000" becomes 0xFFFF0000. Short forms such as "f00"
        // are rejected by the length check.
        return hex.toLongOrNull(16)?.let { it or 0xFF000000 }
    }

    /**
     * Each channel rounds to 0..255, so 0.22 gives 56. Inputs outside 0..1 would spill into the
     * neighbouring channel.
     */
    private fun rgb(r: Double, g: Double, b: Double): Long =
        0xFF000000L or
            (Math.round(r * 255) shl 16) or
            (Math.round(g * 255) shl 8) or
            Math.round(b * 255)
}
