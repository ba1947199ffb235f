package work.starlings.android.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the toast on show and the depths of the composed [StarlingsToastHost]s. One toast at a
 * time: a new one replaces the current one.
 */
class StarlingsToastCenter {
    /** A button on a toast. */
    class Action(val title: String, val run: () -> Unit)

    /** One shown toast. Compared by identity, so the same text shown twice restarts its timer. */
    class Item(val text: String, val tone: ToastTone, val action: Action?)

    private val item = MutableStateFlow<Item?>(null)
    val current: StateFlow<Item?> = item

    private val depths = MutableStateFlow<List<Int>>(emptyList())
    /** Depths of the registered hosts, one entry per registration. */
    val hosts: StateFlow<List<Int>> = depths

    fun show(text: String, tone: ToastTone = ToastTone.NEUTRAL, action: Action? = null) {
        item.value = Item(text, tone, action)
    }

    /** Hides [toast] if it is still the one on show; a newer toast stays. */
    fun dismiss(toast: Item) {
        item.compareAndSet(toast, null)
    }

    fun registerHost(depth: Int) = depths.update { it + depth }

    fun unregisterHost(depth: Int) = depths.update { it - depth }

    companion object {
        val shared = StarlingsToastCenter()

        /** The deepest registered host, the only one that shows the toast. */
        fun topDepth(hosts: List<Int>): Int? = hosts.maxOrNull()

        /** How long [item] stays: errors and toasts with a button stay longer, to be read or used. */
        fun duration(item: Item): Long =
            if (item.tone == ToastTone.DANGER || item.action != null) 6_000L else 3_500L
    }
}
