/*
 * Enumerates every generator and tone pairing in a fixed order, lets callers step through that
 * order, and maps plate names to pixel-field choices.
 */
package work.starlings.android.background

data class BackgroundChoice(val generator: BackgroundGenerator, val tone: BackgroundTone) {
    val next: BackgroundChoice?
        get() {
            // Every choice built from enum entries is in all, so the index is always found; on the
            // last entry getOrNull yields null.
            val index = all.indexOf(this)
            return all.getOrNull(index + 1)
        }

    companion object {
        val all: List<BackgroundChoice> =
            BackgroundGenerator.entries.flatMap { g ->
                BackgroundTone.entries.map { t -> BackgroundChoice(g, t) }
            }

        val first: BackgroundChoice = all.first()

        fun plate(name: String): BackgroundChoice? {
            val key = name.lowercase()
            val tone =
                BackgroundGalleryRegistry.legacyPlateTones[key]
                    ?: BackgroundTone.from(key)
                    ?: return null
            return BackgroundChoice(BackgroundGenerator.PIXEL_FIELD, tone)
        }
    }
}
