/*
 * Turns a preferences store and a Compose filter state into a function value that forwards each
 * chosen filter to changeContactsFilter.
 */
package work.starlings.android.workspace.work

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class ContactFilterChange(
    private val prefs: SharedPreferences,
    private val filter: MutableState<ContactFilter>
) : (ContactFilter) -> Unit {
    override fun invoke(selected: ContactFilter) {
        changeContactsFilter(prefs, filter, selected)
    }
}
