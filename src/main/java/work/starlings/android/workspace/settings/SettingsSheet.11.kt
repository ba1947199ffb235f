/*
 * Builds the meeting-notification settings page: a master switch, a list of warning lead times, a
 * list of countdown lead times, then the channels section. Each setting is read once from
 * MeetingWarnings into remembered Compose state. Every click writes the new value through
 * MeetingWarnings before updating that state, so the shown selection follows the stored one.
 * Changes that touch the countdown then call MeetingCountdown.synchronize, and both choice lists
 * are disabled while warnings are off.
 */
package work.starlings.android.workspace.settings

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import work.starlings.android.MeetingAlertPlan
import work.starlings.android.MeetingWarnings
import work.starlings.android.R
import work.starlings.android.ui.ListRow
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.widgets.MeetingCountdown
import work.starlings.android.widgets.MeetingCountdownRules

@Composable
private fun NotificationsPage() {
    val context = LocalContext.current
    // The click lambdas below use the application context as their remember key, and it stays the
    // same between recompositions, so the same lambdas are reused.
    val applicationContext = context.applicationContext

    // With no keys, these values are read only on first composition, so a change made elsewhere
    // shows only after the page enters composition again.
    var enabled by remember { mutableStateOf(MeetingWarnings.enabled(applicationContext)) }
    var leadMinutes by remember { mutableStateOf(MeetingWarnings.leadMinutes(applicationContext)) }
    var countdownLeadMinutes by remember {
        mutableStateOf(MeetingWarnings.countdownLeadMinutes(applicationContext))
    }

    ListSection(title = stringResource(R.string.settings_page_notifications)) {
        ListRow {
            StarlingsToggle(
                label = stringResource(R.string.settings_meeting_warning),
                checked = enabled,
                onCheckedChange = remember(applicationContext) {
                    { toEnabled: Boolean ->
                        MeetingWarnings.setEnabled(applicationContext, toEnabled)
                        // The new value is stored first so that cancelAll and synchronize act on
                        // it; switching on skips cancelAll and only synchronizes the countdown.
                        if (!toEnabled) MeetingWarnings.cancelAll(applicationContext)
                        MeetingCountdown.synchronize(applicationContext)
                        enabled = toEnabled
                    }
                },
            )
        }
    }

    ListSection(title = stringResource(R.string.settings_warn)) {
        // Every row but the last gets a divider, so with three choices only indices 0 and 1 get
        // one.
        MeetingAlertPlan.leadChoices.forEachIndexed { index, minutes ->
            ChoiceRow(
                label = leadLabel(applicationContext, minutes),
                selected = minutes == leadMinutes,
                enabled = enabled,
                divider = index < MeetingAlertPlan.leadChoices.lastIndex,
                onClick = remember(applicationContext, minutes) {
                    {
                        // Unlike a countdown choice, changing the warning lead time does not call
                        // synchronize.
                        MeetingWarnings.setLeadMinutes(applicationContext, minutes)
                        leadMinutes = minutes
                    }
                },
            )
        }
    }

    ListSection(title = stringResource(R.string.settings_countdown)) {
        MeetingCountdownRules.leadChoices.forEachIndexed { index, minutes ->
            ChoiceRow(
                label = leadLabel(applicationContext, minutes),
                selected = minutes == countdownLeadMinutes,
                enabled = enabled,
                divider = index < MeetingCountdownRules.leadChoices.lastIndex,
                onClick = remember(applicationContext, minutes) {
                    {
                        MeetingWarnings.setCountdownLeadMinutes(applicationContext, minutes)
                        MeetingCountdown.synchronize(applicationContext)
                        countdownLeadMinutes = minutes
                    }
                },
            )
        }
    }

    ChannelsSection()
}

// Lead times under an hour are shown in minutes, longer ones in whole hours.
private fun leadLabel(context: Context, minutes: Int): String =
    if (minutes < 60) {
        context.getString(R.string.settings_minutes_before, minutes)
    } else {
        // Integer division drops the remainder, so 90 minutes is labelled as 1 hour and 150
        // minutes as 2.
        context.getString(R.string.settings_hours_before, minutes / 60)
    }
