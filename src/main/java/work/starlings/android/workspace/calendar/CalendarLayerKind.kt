package work.starlings.android.workspace.calendar

import work.starlings.android.CalendarValues

/**
 * The calendar layers, with their wire names and ARGB colours.
 */
enum class CalendarLayerKind(val wire: String, val color: Long) {
    /**
     * Colours are 0xAARRGGBB with alpha FF, so every layer is fully opaque.
     */
    EVENTS("events", 0xFFC8E63CL),
    MILESTONES("milestones", 0xFF9CBF2EL),
    TASKS("tasks", 0xFF7C9455L),
    AVAILABILITY("availability", 0xFF667C4AL);

    /**
     * The [CalendarValues] layer entry whose kind matches this layer's wire name.
     */
    val value: CalendarValues.Layer
        get() = CalendarValues.layers.first { it.kind == wire }

    companion object {
        /**
         * An unknown wire name gives null instead of throwing.
         */
        fun of(wire: String): CalendarLayerKind? = entries.firstOrNull { it.wire == wire }
    }
}
