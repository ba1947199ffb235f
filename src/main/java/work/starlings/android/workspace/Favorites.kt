package work.starlings.android.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.ToastTone
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.toast
import work.starlings.contracts.FavoriteTarget

/**
 * One [FavoritesStore] per owner, provided via [LocalFavorites]; a null
 * local means favorites are unavailable here and every affordance below
 * renders nothing.
 */
val LocalFavorites: ProvidableCompositionLocal<FavoritesStore?> = staticCompositionLocalOf<FavoritesStore?> { null }

@Composable
fun rememberFavorites(account: OwnerAccount): FavoritesStore {
    // A new store per account; paintSnapshots runs once, when that store is created.
    val store = remember(account) { FavoritesStore(account).also { it.paintSnapshots() } }
    // Refresh runs once per store and is cancelled when the account changes or the caller leaves
    // composition.
    LaunchedEffect(store) { store.refresh() }
    return store
}

/** The toggle call shared by the star affordances below. */
@Composable
private fun rememberToggle(): (FavoritesStore, FavoriteTarget, Boolean, () -> Unit) -> Unit {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on scope so the same lambda survives recomposition.
    return remember(scope) {
        { store, target, wantIt, done ->
            // Not tied to the scope's job, so a menu closing mid-request doesn't drop the change.
            scope.launch(NonCancellable) {
                try {
                    store.setFavorite(target, wantIt)
                } catch (c: CancellationException) {
                    // Cancellation is rethrown, not toasted, so a cancelled call doesn't show a
                    // false error.
                    throw c
                } catch (e: Exception) {
                    // Prefers the API error's sentence; other failures show their message, or an
                    // empty toast when it is null.
                    toast((e as? StarlingsApiError)?.sentence ?: e.message.orEmpty(), ToastTone.DANGER)
                } finally {
                    // Runs on success, failure and cancellation alike, so FavoriteButton's busy
                    // flag always clears.
                    done()
                }
            }
        }
    }
}

/** A star toggle as a dropdown menu item. */
@Composable
fun FavoriteMenuItem(target: FavoriteTarget, dismiss: () -> Unit) {
    val store = LocalFavorites.current ?: return
    val toggle = rememberToggle()
    // Read at composition; the click requests the opposite of this value.
    val starred = store.isFavorite(target)
    DropdownMenuItem(
        text = { Text(stringResource(if (starred) R.string.favorites_unstar else R.string.favorites_star)) },
        onClick = {
            dismiss()
            toggle(store, target, !starred) { }
        },
        leadingIcon = {
            Icon(
                if (starred) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = null,
            )
        },
    )
}

/** A star toggle as an icon button, disabled while a toggle is in flight. */
@Composable
fun FavoriteButton(target: FavoriteTarget) {
    val store = LocalFavorites.current ?: return
    val toggle = rememberToggle()
    // Per button; blocks a second toggle until the first call's done callback fires.
    val busy = remember { mutableStateOf(false) }
    val starred = store.isFavorite(target)
    val c = Starlings.colors
    IconButton(
        onClick = {
            busy.value = true
            toggle(store, target, !starred) { busy.value = false }
        },
        enabled = !busy.value,
    ) {
        Icon(
            if (starred) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = stringResource(
                if (starred) R.string.favorites_unstar else R.string.favorites_star,
            ),
            tint = c.primary,
        )
    }
}

/**
 * A row action that toggles the star; null when favorites are unavailable.
 */
@Composable
fun favoriteRowAction(target: FavoriteTarget): WorkRowAction? {
    // Favorites unavailable means no action at all, not a disabled one.
    val store = LocalFavorites.current ?: return null
    val toggle = rememberToggle()
    val starred = store.isFavorite(target)
    return WorkRowAction(
        label = stringResource(if (starred) R.string.favorites_unstar else R.string.favorites_star),
        inMenu = true,
    ) { toggle(store, target, !starred) { } }
}
