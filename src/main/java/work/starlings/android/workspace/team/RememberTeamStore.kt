package work.starlings.android.workspace.team

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import work.starlings.android.OwnerAccount

/**
 * One [TeamStore] per account, wired to the shade (rings and fresh messages) and to
 * [onJoinRoom], running its presence rhythm while the screen is started.
 */
@Composable
fun rememberTeamStore(account: OwnerAccount, onJoinRoom: (String) -> Unit): TeamStore {
    val context = LocalContext.current.applicationContext
    val store = remember(account) {
        TeamStore(account).apply {
            onRing = { RingNotifier.deliver(context, it) }
            onRingWithdrawn = { RingNotifier.withdraw(context) }
            onMessages = { MessageNotifier.deliver(context, it) }
        }
    }
    store.onJoinRoom = onJoinRoom
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(store, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { store.poll() }
    }
    return store
}
