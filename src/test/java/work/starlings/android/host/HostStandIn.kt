package work.starlings.android.host

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import work.starlings.android.CallSession
import work.starlings.android.CallState
import work.starlings.android.LobbyApi
import work.starlings.android.OwnerApi
import work.starlings.android.OwnerCredentials
import work.starlings.android.OwnerSignInAttempt
import work.starlings.android.RoomLink
import work.starlings.android.SessionVault
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.api.OwnerSession
import work.starlings.android.api.SignedInControl
import work.starlings.android.api.SnapshotCache
import work.starlings.android.api.StarlingsClient
import work.starlings.android.call.until
import work.starlings.contracts.HostDevice
import work.starlings.contracts.MeetingCategoryUpdate
import work.starlings.stubs.control.hosting

/**
 * The stand-in control service in-process with its first member signed in on this device, and
 * hosts, guests and further devices of that member made as the app makes them.
 */
internal class HostStandIn : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val signed = SignedInControl(app)
    val control = signed.control
    val origin = signed.origin
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val seats = control.hosting
    private val sessions = mutableListOf<CallSession>()

    /** A call session as StarlingsApp makes one, on this workspace. */
    fun session() = CallSession(app, LobbyApi(origin)).also {
        it.retarget(StarlingsWorkspace(origin, origin, "Starlings"))
        sessions += it
    }

    /** A host as StarlingsApp.startHosting makes one, on [client]'s device (through [api]), its media handing it host messages. */
    fun host(
        room: String? = null,
        client: StarlingsClient = signed.client,
        api: HostApi = ClientHostApi(client),
        transcriber: HostTranscriber? = null,
        filing: MeetingCategoryUpdate? = null,
        clock: () -> Long = { System.currentTimeMillis() },
        claims: Boolean = false,
        media: CallSession = session(),
        onEnded: (String, String) -> Unit = { _, _ -> },
    ) = RoomHost(api, media, scope, HostDevice.ANDROID, room, claims, transcriber, filing, onEnded, clock)
        .also { host -> media.onHostMessage = { host.receive(it) } }

    /** [host] started and hosting. */
    fun hosting(host: RoomHost = host()) = host.also {
        it.start()
        until { it.state.value.phase == HostPhase.HOSTING }
    }

    /** A guest in [host]'s room, let in by [host] itself; [member] knocks signed in. */
    fun guest(host: RoomHost, name: String, member: OwnerCredentials? = null): CallSession = session().also { guest ->
        guest.join(RoomLink.parse("$origin/room/${host.state.value.room}")!!, name, "${name.lowercase()}@example.org", mic = false, camera = false, member = member?.accessToken)
        until { host.lobby.state.value.waiting.any { it.name == name } }
        run { host.admit(host.lobby.state.value.waiting.first { it.name == name }.id).await() }
        until { guest.state.value == CallState.InCall }
    }

    /** Another device of the signed-in member: its own device id, signed in through the same sign-in. */
    fun device(id: String) = memberDevice(app, origin, id)

    /** Runs [block] on the main thread, as the screens do, turning its looper until [block] is done. */
    fun <T> run(block: suspend () -> T): T {
        val job = scope.async { block() }
        until { job.isCompleted }
        return runBlocking { job.await() }
    }

    /** The seat of [host]'s meeting on the stand-in. */
    fun seat(host: RoomHost) = seats.seats.getValue(host.state.value.meetingId!!)

    override fun close() {
        sessions.forEach { it.leave() }
        scope.cancel()
        control.stop()
    }
}

/** Another device [id] of the member who signs in on the stand-in at [origin]: its own device id, signed in through the same sign-in. */
internal fun memberDevice(app: Application, origin: String, id: String): Pair<StarlingsClient, OwnerCredentials> {
    val vault = object : SessionVault {
        var saved: OwnerCredentials? = null
        override fun load() = saved
        override fun save(credentials: OwnerCredentials) { saved = credentials }
        override fun clear() { saved = null }
        override fun deviceId() = id
    }
    val attempt = OwnerSignInAttempt(origin)
    val browser = OkHttpClient.Builder().followRedirects(false).build()
    val callback = browser.newCall(Request.Builder().url(attempt.startUrl).build()).execute().use { it.header("location")!! }
    val code = (attempt.read(callback) as OwnerSignInAttempt.Result.Code).code
    runBlocking { vault.save(OwnerApi(origin).redeem(attempt, code, id, id)) }
    val session = object : OwnerSession {
        override fun credentials() = vault.load()
        override suspend fun renewIfNeeded() {}
        override suspend fun handleRejected() {}
        override fun expire() = vault.clear()
    }
    return StarlingsClient(origin, session, SnapshotCache(File(app.cacheDir, "snapshots-$id"), origin)) to vault.saved!!
}
