package work.starlings.android.call

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import work.starlings.android.CallSession
import work.starlings.android.LobbyApi
import work.starlings.android.RoomLink
import work.starlings.android.StarlingsWorkspace
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.calls
import work.starlings.stubs.control.roomSlug

/** The stand-in control service in-process, its first member hosting a meeting in their room. */
internal class CallStandIn : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val control = ControlService()
    val origin = control.start()
    val calls = control.calls
    val slug = roomSlug(control.members.first())
    val meeting = calls.start(slug)
    val link = RoomLink.parse("$origin/room/$slug")!!

    private val sessions = mutableListOf<CallSession>()

    /** A call session as StarlingsApp makes one, on this workspace. */
    fun session() = CallSession(app, LobbyApi(origin)).also {
        it.retarget(StarlingsWorkspace(origin, origin, "Starlings"))
        sessions += it
    }

    /** The host's answer to the next knock. */
    fun answerNext(admit: Boolean = true) {
        until { calls.waiting(slug).isNotEmpty() }
        calls.decide(slug, calls.waiting(slug).first().id, admit)
    }

    /** Who is in the meeting's room on the relay. */
    fun inRoom() = calls.relay.identities(meeting.livekitRoom)

    override fun close() {
        sessions.forEach { it.leave() }
        control.stop()
    }
}

/** Runs the main looper on, in steps of its clock, until [done]; the stand-in answers in between. The wait is long for loaded machines. */
fun until(seconds: Long = 60, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}
