package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import work.starlings.android.OwnerAccount
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.KindNames

/**
 * The server's rendered kind labels, threaded down the views that display
 * them. Before the first load it holds [SubjectKindNames.defaults].
 */
val LocalKindNames: ProvidableCompositionLocal<KindNames> = compositionLocalOf { SubjectKindNames.defaults }

/**
 * Starts from the client's cached subject state and refreshes it from the
 * server whenever the account changes; a failed call keeps the current names.
 */
@Composable
fun rememberKindNames(account: OwnerAccount): KindNames {
    // Keyed on account, so switching accounts rebuilds the state from the new client's cached
    // snapshot instead of keeping the previous account's names.
    val names = remember(account) {
        val cached = account.client.snapshot(WorkRoutes.subjectState)?.value
        mutableStateOf(SubjectKindNames.of(cached))
    }
    // Restarts whenever the account changes. Until the call succeeds, the cached names stay shown.
    LaunchedEffect(account) {
        runCatching { account.client.call(WorkRoutes.subjectState) }.onSuccess { state ->
            names.value = SubjectKindNames.of(state)
        }
    }
    return names.value
}
