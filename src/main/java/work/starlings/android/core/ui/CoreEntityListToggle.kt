/*
 * Holds the contract, haptic pulse, coroutine scope, resources and the lingering, records and
 * move-error states in one (JsonObject) -> Unit object. A row can then start a toggle by passing
 * only its record.
 */
package work.starlings.android.core.ui

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.ui.HapticPulse

// Reference to toggleTask with the screen state bound, used as the row toggle callback.
internal class CoreEntityListToggle(
    private val contract: CoreEntityContract,
    private val tick: HapticPulse,
    private val scope: CoroutineScope,
    private val resources: Resources,
    private val lingering: MutableState<Set<String>>,
    private val records: MutableState<List<JsonObject>>,
    private val core: CoreAccess,
    private val moveError: MutableState<String>,
) : (JsonObject) -> Unit {
    override fun invoke(record: JsonObject) {
        // The fields are forwarded in constructor order, and the clicked record is added last.
        toggleTask(contract, tick, scope, resources, lingering, records, core, moveError, record)
    }
}
