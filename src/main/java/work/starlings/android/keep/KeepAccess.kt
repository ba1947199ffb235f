package work.starlings.android.keep

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import work.starlings.android.Account
import work.starlings.android.StarlingsApp
import work.starlings.android.api.KeepRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.deviceName

/**
 * Process-wide holder of the Keep link for the signed-in workspace: the resolved
 * Keep origin, the token Keep accepts, and the session that uses it. The origin is
 * the built-in default on the built-in instance, otherwise it comes from the
 * workspace descriptor's services.
 */
class KeepAccess private constructor(private val app: StarlingsApp) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = app.getSharedPreferences("keep", Context.MODE_PRIVATE)
    private val account = app.account

    private val workspace = account.workspace
    /**
     * Scoped per workspace, so each workspace keeps its own resolved origin.
     */
    private val originKey = workspace.scopedKey(ORIGIN_KEY)

    internal val store = KeepTokenStore(app, workspace.apiOrigin)
    private val builtInDefault =
        if (workspace.isBuiltIn) BUILT_IN_ORIGIN else null

    /** The Keep origin in use; null when the workspace has no Keep. */
    var origin by mutableStateOf(storedOrigin())
        private set

    var credential by mutableStateOf(origin?.let { store.load(it) })
        private set

    var isLinking by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    val session = KeepSession(
        KeepClient({ origin?.toHttpUrlOrNull() }, { credential?.token }),
        scope = scope,
    )

    /** True when a Keep origin is resolved. */
    val isAvailable: Boolean get() = origin != null

    val isLinked: Boolean get() = isAvailable && credential != null

    /**
     * Requests a Keep token for the signed-in owner and stores it. Does nothing
     * without an origin or credentials, or while a link is already running.
     */
    suspend fun link() {
        val service = origin ?: return
        if (isLinking) return
        val creds = account.session.credentials() ?: return
        isLinking = true
        errorMessage = null
        try {
            val response = account.client.call(KeepRoutes.token(deviceName(app)))
            // A mismatch throws IllegalStateException, which lands in the generic catch below;
            // nothing is saved.
            check(response.email.equals(creds.email, ignoreCase = true)) {
                "keep: the token names another person"
            }
            val kept = KeepCredential(
                response.token, response.expiresAt, response.email,
                workspace.apiOrigin, service
            )
            // The token is persisted before it is published, so a failed save leaves [credential]
            // unchanged.
            withContext(Dispatchers.IO) { store.save(kept) }
            credential = kept
            // In this holder's scope: the connect button that started the link leaves the screen
            // once the session shows Loading, and would cancel the refresh with it.
            scope.launch { session.refresh() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: StarlingsApiError) {
            errorMessage = error.sentence
        } catch (_: Exception) {
            errorMessage = "Couldn’t connect Keep"
        } finally {
            isLinking = false
        }
    }

    /** Drops the stored token and disconnects the session. */
    fun unlink() {
        store.clear()
        credential = null
        errorMessage = null
        session.disconnect()
    }

    /** Relinks when the token is missing, belongs to another account, or expires soon. */
    suspend fun ensureLinked() {
        if (!isAvailable) return
        val creds = account.session.credentials() ?: return
        val current = credential
        // A token for another email is dropped first, so the check below relinks for the current
        // owner.
        if (current != null && !current.email.equals(creds.email, ignoreCase = true)) unlink()
        if (credential == null || credential?.expiresSoon() == true) link()
    }

    /**
     * Re-resolves the workspace's Keep from its live descriptor and stores the result.
     * Without declared services the built-in default applies; declared services with
     * a missing or unparsable Keep origin mean none. A changed origin unlinks the
     * current link and loads the token stored for the new one.
     */
    internal suspend fun refreshOrigin() {
        val descriptor = withContext(Dispatchers.IO) {
            runCatching { app.call.workspaceBackgrounds.readDescriptor() }.getOrNull()
        } ?: return // descriptor unreadable: keep the current origin
        val services = descriptor.services
        val resolved = if (services == null) {
            builtInDefault
        } else {
            services.keep?.takeIf { it.toHttpUrlOrNull() != null }
        }
        // Writes [NONE] rather than removing the key, because an absent key means the built-in
        // default.
        prefs.edit().putString(originKey, resolved ?: NONE).apply()
        // The result is stored even when the origin is unchanged; only a change goes further.
        if (resolved == origin) return
        // The old token and session belong to the previous origin, so they are dropped before
        // switching.
        if (credential != null || session.state !is KeepSession.State.Disconnected) unlink()
        origin = resolved
        // Each origin keeps its own token; a null origin clears the credential.
        credential = resolved?.let { store.load(it) }
    }

    /**
     * Absent key gives the built-in default, [NONE] gives no Keep, and anything else is the stored
     * origin.
     */
    private fun storedOrigin(): String? = when (val stored = prefs.getString(originKey, null)) {
        null -> builtInDefault
        NONE -> null
        else -> stored
    }

    private var foreground: DefaultLifecycleObserver? = null

    private fun start() {
        scope.launch {
            account.account
                .map { it is Account.SignedIn }
                .distinctUntilChanged()
                .collect { signedIn ->
                    if (!signedIn) {
                        // Signed out: the owner's token goes.
                        if (credential != null || store.load(origin ?: "") != null) {
                            unlink()
                        } else {
                            // Clears the store even when no token loads for the current origin.
                            store.clear()
                        }
                        return@collect
                    }
                    // Resolves the origin first, so [ensureLinked] checks and links against the
                    // current one.
                    refreshOrigin()
                    ensureLinked()
                }
        }
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                session.checkIdle()
                // Returning to the foreground re-resolves and relinks only for a signed-in
                // account.
                if (account.account.value is Account.SignedIn) {
                    scope.launch {
                        refreshOrigin()
                        ensureLinked()
                    }
                }
            }
        }
        foreground = observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    /** Detaches from the process lifecycle, disconnects the session and cancels all work. */
    private fun stop() {
        foreground?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        foreground = null
        session.disconnect()
        scope.cancel()
    }

    companion object {
        /**
         * Makes the unlocked read in [of] see an instance that was fully published under the lock.
         */
        @Volatile
        private var instance: KeepAccess? = null

        fun of(context: Context): KeepAccess {
            instance?.let { return it }
            val app = context.applicationContext as StarlingsApp
            return synchronized(this) {
                // Creating and starting inside the lock means only one instance ever registers
                // observers and collectors.
                instance ?: KeepAccess(app).also {
                    instance = it
                    it.start()
                }
            }
        }

        /** Creates the process singleton eagerly, so it listens even when nothing renders Keep. */
        fun install(app: StarlingsApp) { of(app) }

        /** Stops and forgets the singleton, so the next [of] rebuilds it. */
        fun reset() {
            synchronized(this) {
                // [stop] cancels the scope, so a stopped instance cannot be reused and must be
                // forgotten.
                instance?.stop()
                instance = null
            }
        }

        /** The built-in instance's Keep origin, used when the workspace declares no services. */
        const val BUILT_IN_ORIGIN = "https://keep.service.example"

        /** Stored Keep origin, or [NONE] for a workspace without Keep; absent means the built-in default. */
        private const val ORIGIN_KEY = "origin"
        private const val NONE = "none"
    }
}
