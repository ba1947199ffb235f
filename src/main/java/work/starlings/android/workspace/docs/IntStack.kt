package work.starlings.android.workspace.docs

/** An [IntArray]-backed stack, so pushed values are never boxed. */
internal class IntStack {
    private var items = IntArray(64)
    private var count = 0

    fun clear() {
        count = 0
    }

    val isNotEmpty: Boolean get() = count > 0

    fun push(value: Int) {
        // A full stack of 64 grows to 128, then 256; clear() keeps the grown array.
        if (count == items.size) items = items.copyOf(count * 2)
        items[count++] = value
    }

    fun pop(): Int = items[--count]
}
