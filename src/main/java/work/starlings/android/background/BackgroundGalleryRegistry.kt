/*
 * Holds the built-in tone colours, legacy plate names and drawing constants for the generated
 * backgrounds. tonePair overlays a workspace profile's colours for one tone on the built-in pair,
 * using hex to parse the profile's strings.
 */
package work.starlings.android.background

import work.starlings.contracts.WorkspaceBackgroundProfile

object BackgroundGalleryRegistry {
    /**
     * Keys are lower case and are matched by plate after it lowercases the name.
     */
    val legacyPlateTones: Map<String, BackgroundTone> =
        mapOf(
            "night" to BackgroundTone.DARK,
            "lime" to BackgroundTone.ACCENT,
            "ice" to BackgroundTone.BRIGHT,
        )

    val envisioningTones: Map<BackgroundTone, TonePair> =
        mapOf(
            BackgroundTone.DARK to TonePair(ToneLabel.NIGHT, 0x25262e, 0x656877),
            BackgroundTone.ACCENT to TonePair(ToneLabel.LIME, 0xd6f249, 0xabc900),
            BackgroundTone.BRIGHT to TonePair(ToneLabel.ICE, 0xf2f5f9, 0xc8d1de),
        )

    fun tonePair(tone: BackgroundTone, profile: WorkspaceBackgroundProfile?): TonePair {
        // Falls back to the built-in pair when the profile or its tones are absent, when either
        // colour fails to parse, or when both colours match the built-in values.
        val fallback = envisioningTones.getValue(tone)
        val slot = profile?.tones?.let {
            when (tone) {
                BackgroundTone.DARK -> it.dark.base to it.dark.modules
                BackgroundTone.ACCENT -> it.accent.base to it.accent.modules
                BackgroundTone.BRIGHT -> it.bright.base to it.bright.modules
            }
        } ?: return fallback
        val base = hex(slot.first) ?: return fallback
        val modules = hex(slot.second) ?: return fallback
        if (base == fallback.base && modules == fallback.modules) return fallback
        // A real override gets the plain tone label instead of the built-in pair's label.
        val label =
            when (tone) {
                BackgroundTone.DARK -> ToneLabel.DARK
                BackgroundTone.ACCENT -> ToneLabel.ACCENT
                BackgroundTone.BRIGHT -> ToneLabel.BRIGHT
            }
        return TonePair(label, base, modules)
    }

    /**
     * Accepts only a '#' followed by six characters read as base 16, so "#25262e" gives 0x25262e
     * while "25262e" or "#fff" give null.
     */
    internal fun hex(value: String): Int? =
        value
            .takeIf { it.length == 7 && it[0] == '#' }
            ?.substring(1)
            ?.toIntOrNull(16)

    object PixelField {
        const val GRID = 33
        const val ORIGIN_RATIO = 0.22
        const val MARGIN_RATIO = 0.08
        const val KEEP_BASE = 0.06
        const val KEEP_FADE = 0.52
        const val ALPHA_BASE = 0.14
        const val ALPHA_FADE = 0.52
    }

    object FlockField {
        const val PITCH = 112
        const val SIZE = 72
        const val ALPHA_BASE = 0.25
        const val ALPHA_FADE = 0.35
    }

    object GridField {
        const val PITCH = 32
        const val ALPHA = 0.5
        const val VERTICAL_FADE = 0.18
        const val HORIZONTAL_FADE = 0.12
        const val MULTIPLIER_MIN = 0.7
        const val MULTIPLIER_MAX = 1
        const val BAKED_LINES = 80
    }
}
