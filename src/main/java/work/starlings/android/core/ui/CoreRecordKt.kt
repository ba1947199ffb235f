/*
 * Two suspend helpers each make one write through CoreAccess and report the result with a toast.
 * Their finally blocks always clear the caller's busy flag, whether the write succeeds, fails or
 * is cancelled.
 */
package work.starlings.android.core.ui

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreSignals
import work.starlings.android.core.coreString
import work.starlings.android.ui.toast

/**
 * Navigates back only after the delete and the toast succeed. On failure the screen stays open and
 * the message goes into saveError.
 */
internal suspend fun deleteRecord(
    core: CoreAccess,
    contract: CoreEntityContract,
    id: String,
    resources: Resources,
    navigation: CoreNavigation,
    saveError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        try {
            core.delete(contract.id, id)
            toast(resources.getString(R.string.core_deleted, contract.singularLabel))
            navigation.back()
        } catch (caught: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a save
            // error.
            throw caught
        } catch (failure: Exception) {
            saveError.value = failure.message ?: failure.toString()
        }
    } finally {
        saving.value = false
    }
}

internal suspend fun moveSignals(
    core: CoreAccess,
    record: JsonObject,
    next: String,
    resources: Resources,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        try {
            // Writes only signals_outreach_status. A missing id is sent as an empty string.
            core.save(
                "contacts",
                record["id"].coreString().orEmpty(),
                mapOf("signals_outreach_status" to JsonPrimitive(next)),
            )
            toast(resources.getString(R.string.core_signals_moved, CoreSignals.statusLabel(next)))
            onChanged()
        } catch (caught: CancellationException) {
            throw caught
        } catch (failure: Exception) {
            // A failure gets a generic toast, and onChanged is not called.
            toast(resources.getString(R.string.core_signals_failed))
        }
    } finally {
        busy.value = false
    }
}
