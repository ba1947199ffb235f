/*
 * Binds one record to the open callback as a no-argument lambda.
 */
package work.starlings.android.core.ui

import kotlinx.serialization.json.JsonObject

internal class OpenRecordLambda(
    private val onOpen: (JsonObject) -> Unit,
    private val record: JsonObject,
) : () -> Unit {
    override fun invoke() = onOpen(record)
}
