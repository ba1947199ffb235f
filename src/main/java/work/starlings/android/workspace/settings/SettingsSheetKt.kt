/*
 * Builds two settings pages in Compose: a Calls page, and an Appearance page that shows the
 * language section only on Android 13 (Tiramisu) and later. The language section starts from the
 * device's application locales and sends a new choice to the server through the account's client.
 * Only after the server answers does it update the selection and the application locales. A saving
 * flag allows one request at a time and disables every row while it runs, and a failure leaves the
 * selection as it was and shows a message in a footer.
 */
package work.starlings.android.workspace.settings

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.SettingsRoutes
import work.starlings.android.ui.ListSection
import work.starlings.contracts.InterfaceLanguage

/**
 * The Calls page, with a footer explaining that calls are never recorded.
 */
@Composable
private fun CallsPage() {
    Column {
        ListSection(stringResource(R.string.settings_page_calls)) {
        }

        Footer(stringResource(R.string.settings_never_records))
    }
}

/**
 * The Appearance page.
 */
@Composable
private fun AppearancePage(account: OwnerAccount) {
    AppearanceSection()

    // This check matches LanguageSection's RequiresApi, because LocaleManager only exists from API
    // 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        LanguageSection(account)
    }

    AppIconSection()
}

/**
 * Interface language, kept by the server and applied to the device's
 * application locales.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@Composable
private fun LanguageSection(account: OwnerAccount) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on the context, so the system service is looked up again only when the context
    // changes.
    val localeManager = remember(context) {
        context.getSystemService(LocaleManager::class.java)
    }

    // Read from the device's application locales.
    var chosen by remember {
        val tag = localeManager.applicationLocales.toLanguageTags()
        mutableStateOf(LanguageChoice.fromTags(tag))
    }

    // The chosen row is not ringed until the server has kept it: otherwise a
    // refused request leaves rows claiming to be selected.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun choose(next: InterfaceLanguage?) {
        // Taps are ignored while a request is pending and on the row already chosen, so at most
        // one request is ever in flight.
        if (saving || next == chosen) return

        saving = true
        error = null

        scope.launch {
            try {
                val confirmed = account.client.call(SettingsRoutes.setLanguage(next))
                // This uses the server's confirmed value rather than next, so the ring shows what
                // was actually kept.
                chosen = confirmed.language

                // Only now, once the server has kept it
                val tag = LanguageChoice.tag(confirmed.language)
                // An empty tag means following the device, so the app override is cleared with an
                // empty list instead of setting a locale.
                localeManager.applicationLocales = if (tag.isEmpty()) {
                    LocaleList.getEmptyLocaleList()
                } else {
                    LocaleList.forLanguageTags(tag)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine, for example when this composable
                // leaves composition, is not shown as an error.
                throw e
            } catch (e: Exception) {
                error = e.operation(SettingsRoutes.setLanguage(next).operation)
            } finally {
                // This runs after success, failure or cancellation, so the rows are always enabled
                // again.
                saving = false
            }
        }
    }

    ListSection(stringResource(R.string.settings_language)) {
        LanguageRow(
            label = stringResource(R.string.settings_follow_device),
            selected = chosen == null,
            enabled = !saving,
            onClick = { choose(null) },
        )

        // The follow-device row above stands for null, and each shipped language is ringed when
        // its tag equals chosen.
        for (language in LanguageChoice.shipped) {
            LanguageRow(
                label = language.localizedName,
                selected = chosen == language.tag,
                enabled = !saving,
                onClick = { choose(language.tag) },
            )
        }

        error?.let {
            Footer(it)
        }
    }
}
