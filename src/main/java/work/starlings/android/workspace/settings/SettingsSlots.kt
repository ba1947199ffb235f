/*
 * Holds shared settings row content as a composable lambda that runs inside a Column's scope.
 */
package work.starlings.android.workspace.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import work.starlings.android.R
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkLabeledRow

internal object SettingsSlots {
  /**
   * Draws two labeled rows with a divider between them, participation and then background audio.
   */
  val callsRows: @Composable ColumnScope.() -> Unit = {
      WorkLabeledRow(stringResource(R.string.settings_participation),
              stringResource(R.string.settings_host_and_join))
      WorkDivider()
      WorkLabeledRow(stringResource(R.string.settings_background_audio),
              stringResource(R.string.settings_on))
  }

}
