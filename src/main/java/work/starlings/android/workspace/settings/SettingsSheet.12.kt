/*
 * Shows two parts of a settings sheet in Compose: a list of interface-language choices and an
 * About page with app details and outside links. Tapping a language row sends the choice to the
 * owner account's service. If the server accepts it, the language it stores is applied to the
 * app's locales and marked as selected. A busy flag turns off every row while a request runs, and
 * any failure shows one shared error notice. Small setter functions write values into the Compose
 * state holders that the sections read.
 */
package work.starlings.android.workspace.settings

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import work.starlings.android.AppEnvironment
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.Workspaces
import work.starlings.android.support.Support
import work.starlings.android.ui.ListSection
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.contracts.InterfaceLanguage
import work.starlings.contracts.OwnerDeviceSummary

/**
 * Shows one selectable row per offered language. A row is marked when it matches the language last
 * returned by the server.
 */
@Composable
private fun LanguageSection(
    account: OwnerAccount?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The locale system service is cast to LocaleManager. Its applicationLocales setter is what
    // changes the app's language once a save succeeds.
    val manager = (
        context.getSystemService(Context.LOCALE_SERVICE) as LocaleManager
        )
    // Starts as null, so the system row shows as selected until a save returns. This uses plain
    // remember, so unlike busy and error it is lost when the activity is recreated.
    val language = remember { mutableStateOf<InterfaceLanguage?>(null) }
    val busy = rememberSaveable { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }

    // Saves the chosen interface language for the account and applies it to the app's locales.
    fun choose(tag: InterfaceLanguage?) {
        // Without an account, only the error is shown and no request is sent.
        if (account == null) {
            languageSectionSetError(error, context.getString(R.string.settings_language_error))
        } else if (!languageSectionBusy(busy)) {
            // Runs in the composition's scope, so the request is cancelled if the section leaves
            // the screen.
            scope.launch {
                busy.value = true
                // Clears the message from an earlier failure before trying again.
                languageSectionSetError(error, null)
                // Two things can fail: getting the service, or the patch call throwing. Both show
                // the same message.
                account.service
                    .onSuccess { api ->
                        runCatching { api.patchOwnerSettings(language = tag) }
                            .onSuccess { settings ->
                                manager.applicationLocales = LanguageChoice.locales(settings.language)
                                language.value = settings.language
                            }
                            .onFailure {
                                languageSectionSetError(
                                    error,
                                    context.getString(R.string.settings_language_error),
                                )
                            }
                    }
                    .onFailure {
                        languageSectionSetError(
                            error,
                            context.getString(R.string.settings_language_error),
                        )
                    }
                // Reached on success and on both failure paths, so the rows are always turned back
                // on.
                busy.value = false
            }
        }
    }

    ListSection(stringResource(R.string.settings_section_language)) {
        // Rows get a divider except after the last one. With three choices, dividers follow
        // indexes 0 and 1.
        LanguageChoice.offered.forEachIndexed { index, choice ->
            val label = stringResource(
                when (choice) {
                    // A null choice means "follow the system". Any language other than PT_BR gets
                    // the English label.
                    null -> R.string.settings_language_system
                    InterfaceLanguage.PT_BR -> R.string.settings_language_pt
                    else -> R.string.settings_language_en
                },
            )
            val current = languageSectionSelected(language)
            val selected = if (choice == null) {
                current == null
            } else {
                current == choice
            }
            ChoiceRow(
                label = label,
                selected = selected,
                enabled = !languageSectionBusy(busy),
                showDivider = index < LanguageChoice.offered.lastIndex,
                onClick = { choose(choice) },
            )
        }
        languageSectionError(error)?.let {
            WorkErrorNotice(message = it)
        }
    }
}

/**
 * Lists fixed build details and links that depend on the active workspace.
 */
@Composable
private fun AboutPage() {
    val context = LocalContext.current
    ListSection(stringResource(R.string.settings_page_about)) {
        // Version and build are fixed text, not read from the package at runtime.
        WorkLabeledRow(stringResource(R.string.settings_version), "7.7.8")
        WorkDivider()
        WorkLabeledRow(stringResource(R.string.settings_build), "4278 (84dd22f3e)")
        WorkDivider()
        WorkLabeledRow(
            stringResource(R.string.settings_server),
            AppEnvironment.name(Workspaces.active.apiOrigin),
        )
        WorkDivider()
        WorkActionRow(
            stringResource(R.string.settings_help),
            { open(context, "${Workspaces.active.publicOrigin}/help") },
            showChevron = true,
        )
        WorkDivider()
        WorkActionRow(stringResource(R.string.settings_support), { Support.open() }, showChevron = true)
        WorkDivider()
        WorkActionRow(
            stringResource(R.string.settings_privacy),
            { open(context, "${Workspaces.active.publicOrigin}/privacy") },
            showChevron = true,
        )
    }
}

// Opens the URL in an outside app; a failure to start the activity is ignored.
private fun open(
    context: Context,
    url: String,
) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK is set because Android requires it when an activity is started
        // from a context that is not itself an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Each setter writes one value into a state holder. This makes Compose recompose whatever reads
 * that state.
 */
private fun settingsButtonSetText(state: MutableState<String>, value: String) { state.value = value }

private fun settingsSheetSetFirst(state: MutableState<String?>, value: String?) { state.value = value }

private fun settingsSheetSetSecond(state: MutableState<String?>, value: String?) { state.value = value }

private fun devicesSectionSetDevices(state: MutableState<List<OwnerDeviceSummary>?>, value: List<OwnerDeviceSummary>?) { state.value = value }

private fun devicesSectionSetError(state: MutableState<String?>, value: String?) { state.value = value }

private fun roomPageSetName(state: MutableState<String>, value: String) { state.value = value }

private fun roomPageSetFlag(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

private fun roomPageSetText(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * choose uses this both to clear the message with null and to set the failure text.
 */
private fun languageSectionSetError(state: MutableState<String?>, value: String?) { state.value = value }
