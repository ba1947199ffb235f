package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import work.starlings.android.R

// Helpers used by the contact filter button to read its text state and update the filter.

private fun stateText(state: MutableState<String>): String = state.value

/**
 * Flips the flag of the filter passed in and hands a new copy to onChange.
 */
private fun togglePartner(onChange: (ContactFilter) -> Unit, f: ContactFilter) =
    onChange(f.copy(partner = !f.partner))

private fun toggleExistingClient(onChange: (ContactFilter) -> Unit, f: ContactFilter) =
    onChange(f.copy(existingClient = !f.existingClient))

private fun clearFirstText(onChange: (ContactFilter) -> Unit, f: ContactFilter) = onChange(f.copy(sector = null))

/**
 * Stored as given, so an empty string still sets the sector; only clearFirstText sets it to null.
 */
private fun setFirstText(onChange: (ContactFilter) -> Unit, f: ContactFilter, v: String) = onChange(f.copy(sector = v))

private fun clearSecondText(onChange: (ContactFilter) -> Unit, f: ContactFilter) = onChange(f.copy(keyword = null))

/**
 * Second text is the keyword.
 */
private fun setSecondText(onChange: (ContactFilter) -> Unit, f: ContactFilter, v: String) = onChange(f.copy(keyword = v))

private fun clearThirdText(onChange: (ContactFilter) -> Unit, f: ContactFilter) = onChange(f.copy(targetSector = null))

/**
 * Third text is targetSector, separate from sector.
 */
private fun setThirdText(onChange: (ContactFilter) -> Unit, f: ContactFilter, v: String) = onChange(f.copy(targetSector = v))

// Unknown statuses are shown as they are.
fun outreachTitle(r: Resources, status: String): String = when (status) {
    "to_notify" -> r.getString(R.string.work_outreach_to_notify)
    "notified" -> r.getString(R.string.work_outreach_notified)
    "replied" -> r.getString(R.string.work_outreach_replied)
    "interested" -> r.getString(R.string.work_outreach_interested)
    "not_interested" -> r.getString(R.string.work_outreach_not_interested)
    else -> status
}
