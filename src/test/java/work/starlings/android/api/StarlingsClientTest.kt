/*
 * Exercises StarlingsClient against the in-process control service that SignedInControl starts and
 * signs in to, closed after each test. JUnit builds a new test instance per test, so each test
 * gets its own service, vault and snapshot cache. The tests cover a plain authorised call, reuse
 * of a cached snapshot when the service answers not-modified, a single renewal after the access
 * token goes stale, session expiry when renewal does not help, the error for a body of the wrong
 * shape, and which methods are retried after a dropped connection.
 */
package work.starlings.android.api

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.contracts.OwnerDevicesResponse
import work.starlings.contracts.OwnerRoomResponse
import work.starlings.contracts.wireJson

@RunWith(RobolectricTestRunner::class)
class StarlingsClientTest {
    private val stand = SignedInControl(ApplicationProvider.getApplicationContext())
    private val client = stand.client
    private val email get() = stand.control.signInAs.email

    @After fun stop() = stand.close()

    /**
     * Runs the block and returns what it threw when that is an E; any other throwable is rethrown,
     * and a normal return fails the test. The trailing throw only gives the function a result
     * type, since fail never returns.
     */
    private inline fun <reified E : Throwable> failsWith(block: () -> Unit): E {
        try { block() } catch (e: Throwable) { if (e is E) return e; throw e }
        fail("expected ${E::class.simpleName}")
        throw AssertionError()
    }

    @Test fun callSucceedsWithTheBearerToken() = runBlocking {
        assertEquals(email, client.call(SettingsRoutes.ownerRoom).room.ownerEmail)
    }

    @Test fun notModifiedReusesTheSnapshot() = runBlocking {
        client.call(SettingsRoutes.ownerRoom)
        // The first call must have stored a snapshot under the owner's email and the route's path;
        // the !! fails the test if it did not.
        val saved = stand.snapshots.load(email, "owner/room")!!
        // Same etag, other body: only a reused snapshot can answer with it.
        val kept = saved.body.replace("Robin Starling", "Kept Name")
        stand.snapshots.save(email, "owner/room", kept, saved.etag)
        assertEquals("Kept Name", client.call(SettingsRoutes.ownerRoom).room.ownerName)
        assertEquals("Kept Name", client.snapshot(SettingsRoutes.ownerRoom)!!.value.room.ownerName)
    }

    @Test fun ownerAuthRefusalRenewsOnceAndRetries() = runBlocking {
        val before = stand.vault.load()!!.accessToken
        // Moving the service clock a minute past the access lifetime makes the stored token stale,
        // so the call can only succeed by renewing; the changed token in the vault shows the
        // renewal happened.
        stand.control.advance(stand.control.accessTtlSeconds + 60)
        assertEquals(email, client.call(SettingsRoutes.ownerRoom).room.ownerEmail)
        assertNotEquals(before, stand.vault.load()!!.accessToken)
    }

    @Test fun refusalAfterRenewalExpiresTheSession() = runBlocking {
        // Three hours on and with a zero access lifetime, a freshly renewed token is refused too,
        // so the client gives up and the vault ends up empty.
        stand.control.advance(3 * 3600)
        stand.control.accessTtlSeconds = 0
        failsWith<StarlingsApiError.SessionRefused> { runBlocking { client.call(SettingsRoutes.ownerRoom) } }
        assertNull(stand.vault.load())
    }

    @Test fun undecodableBodyReportsTheType() = runBlocking {
        // The route asks for the owner room path but decodes the answer with the devices
        // serializer, so the body cannot fit.
        val misread = Route("GET", listOf("owner", "room"), answer = Answer.Wire(OwnerDevicesResponse.serializer()), operation = "Couldn’t load devices")
        val error = failsWith<StarlingsApiError.Undecodable> { runBlocking { client.call(misread) } }
        assertTrue(error.message!!.endsWith("response did not decode as OwnerDevicesResponse"))
    }

    @Test fun connectionFailureIsRetriedPerRequestPolicy() = runBlocking {
        // dropNext = 1 drops the next connection; this GET still succeeds, so it must have been
        // retried.
        stand.control.dropNext = 1
        assertEquals(email, client.call(SettingsRoutes.ownerRoom).room.ownerEmail)
        // POST is not retried: the dropped revoke is reported, and the device stays signed in.
        val devices = client.call(SettingsRoutes.devices).devices
        stand.control.dropNext = 1
        failsWith<StarlingsApiError.Offline> { runBlocking { client.call(SettingsRoutes.revokeDevice(devices.single().deviceId)) } }
        assertEquals(devices.single().deviceId, client.call(SettingsRoutes.devices).devices.single().deviceId)
    }
}
