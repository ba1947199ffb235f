/*
 * Binds one record to the toggle callback as a no-argument lambda.
 */
package work.starlings.android.core.ui

import kotlinx.serialization.json.JsonObject

internal class ToggleRecordLambda(
    private val onToggle: (JsonObject) -> Unit,
    private val record: JsonObject,
) : () -> Unit {
    override fun invoke() = onToggle(record)
}
