/*
 * A callable that moves one key into or out of a shared Compose state set of open trails. Each
 * call assigns a new set.
 */
package work.starlings.android.workspace.team

import androidx.compose.runtime.MutableState

internal class TrailToggle(
    private val key: String,
    private val openTrails: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        call()
    }

    fun call() {
        // For example, with {a} and key b the value becomes {a, b}, and a second call returns it
        // to {a}.
        openTrails.value =
            if (key in openTrails.value) {
                openTrails.value - key
            } else {
                openTrails.value + key
            }
    }
}
