/*
 * Wraps an image-mode string in a serializable inline class that encodes as the bare string, with
 * IMAGE as its only named value.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class WorkspaceBackgroundImageDefaultMode(val value: String) {
    override fun toString(): String = value

    companion object {
        val IMAGE = WorkspaceBackgroundImageDefaultMode("image")

        /**
         * Other decoded strings are still accepted, since nothing checks them against this list.
         */
        val known: List<WorkspaceBackgroundImageDefaultMode> = listOf(
            IMAGE,
        )
    }
}
