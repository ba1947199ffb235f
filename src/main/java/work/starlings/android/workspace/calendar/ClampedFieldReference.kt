/*
 * Adapts a NumberField's clamped method to a plain (Long) -> Long function.
 */
package work.starlings.android.workspace.calendar

internal class ClampedFieldReference(
    private val receiver: BookingHours.NumberField,
) : Function1<Long, Long> {
    override fun invoke(value: Long): Long = receiver.clamped(value)
}
