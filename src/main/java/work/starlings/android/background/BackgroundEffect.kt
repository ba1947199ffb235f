/*
 * Models the background a call shows and converts it to and from a stored string. select prefers a
 * decodable saved string and otherwise follows the workspace profile's default; resolve then drops
 * image effects whose image is unavailable, and encode and decode define the stored form, with
 * generated choices written as three colon-separated fields.
 */
package work.starlings.android.background

import work.starlings.contracts.WorkspaceBackgroundGeneratedDefault
import work.starlings.contracts.WorkspaceBackgroundImageDefault
import work.starlings.contracts.WorkspaceBackgroundProfile

sealed interface BackgroundEffect {
    data object None : BackgroundEffect
    data object Blur : BackgroundEffect
    data object CustomImage : BackgroundEffect
    data object WorkspaceImage : BackgroundEffect
    data class Generated(val choice: BackgroundChoice) : BackgroundEffect

    companion object {
        fun select(saved: String?, profile: WorkspaceBackgroundProfile?): BackgroundEffect {
            // A saved value that fails to decode is ignored, so the profile default applies
            // instead.
            saved?.let { decode(it)?.let { return it } }
            return when (val default = profile?.default) {
                is WorkspaceBackgroundGeneratedDefault -> {
                    // An unrecognised generator or tone in the profile default gives None rather
                    // than a partial choice.
                    val generator =
                        BackgroundGenerator.from(default.generator.value)
                            ?: return None
                    val tone =
                        BackgroundTone.from(default.tone.value)
                            ?: return None
                    Generated(BackgroundChoice(generator, tone))
                }
                is WorkspaceBackgroundImageDefault -> WorkspaceImage
                else -> None
            }
        }

        fun resolve(
            effect: BackgroundEffect,
            hasCustomImage: Boolean,
            hasWorkspaceImage: Boolean,
        ): BackgroundEffect =
            when {
                // Only the two image effects depend on availability; Blur and Generated pass
                // through unchanged.
                effect == WorkspaceImage && !hasWorkspaceImage -> None
                effect == CustomImage && !hasCustomImage -> None
                else -> effect
            }

        fun encode(effect: BackgroundEffect): String =
            when (effect) {
                is None -> "none"
                is Blur -> "blur"
                is CustomImage -> "personal-image"
                is WorkspaceImage -> "workspace-image"
                is Generated ->
                    "generated:${effect.choice.generator.wire}:${effect.choice.tone.wire}"
            }

        fun decode(raw: String): BackgroundEffect? =
            when (raw) {
                "none" -> None
                "blur" -> Blur
                "personal-image" -> CustomImage
                "workspace-image" -> WorkspaceImage
                else -> {
                    val parts = raw.split(":")
                    val generator = parts.getOrNull(1)?.let { BackgroundGenerator.from(it) }
                    val tone = parts.getOrNull(2)?.let { BackgroundTone.from(it) }
                    // Requires exactly three fields, so "generated:a:b:c" or a string with a
                    // missing or unknown tone decodes to null, as does any unknown word.
                    if (parts.size == 3 && parts[0] == "generated" && generator != null && tone != null) {
                        Generated(BackgroundChoice(generator, tone))
                    } else {
                        null
                    }
                }
            }
    }
}
