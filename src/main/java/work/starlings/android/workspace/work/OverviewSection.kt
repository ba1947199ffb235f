/*
 * Carries one rendered overview section: its rows as composables, loading and error state, and
 * optional retry, show-all and add actions.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable

class OverviewSection(
    val key: String,
    val title: String,
    val count: Int,
    val rows: List<@Composable () -> Unit>,
    val loading: Boolean,
    val error: String?,
    val retry: (() -> Unit)?,
    val showAll: (() -> Unit)?,
    val onAdd: (() -> Unit)?,
    val addLabel: String?
)
