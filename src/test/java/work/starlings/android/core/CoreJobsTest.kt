/*
 * Each test builds a signed-in control service, a CoreService beside it and a CoreClient whose
 * base URL and token are read from core.origin and the credential field. link() must run before
 * any call that needs a token: it asks the control service for a records token for the device,
 * wraps it in a CoreCredential and saves it in the CoreTokenStore. Results are read back through
 * the same client. Teardown stops the records service before closing the signed-in control.
 */
package work.starlings.android.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.api.CoreRoutes
import work.starlings.android.api.SignedInControl
import work.starlings.stubs.core.CoreService

/**
 * CoreClient against the stand-in records service, with the token minted by the stand-in control
 * service and kept sealed as CoreAccess.link keeps it: editing, linking and deleting records, and the
 * refusals. The jobs on their screens are in CoreScreensTest.
 */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val signed = SignedInControl(app)
    private val core = CoreService.beside(signed.control)
    private val store = CoreTokenStore(app, signed.origin)
    private var credential: CoreCredential? = null
    /**
     * Both lambdas are evaluated when the client uses them, so assigning credential later changes
     * the token sent without rebuilding the client.
     */
    private val client = CoreClient(baseUrl = { core.origin.toHttpUrl() }, tokenProvider = { credential?.token })

    @After fun stop() { core.stop(); signed.close() }

    private fun link() = runBlocking {
        val answer = signed.client.call(CoreRoutes.token(SignedInControl.DEVICE))
        // also(store::save) persists the credential in the same step that assigns it.
        credential = CoreCredential(answer.token, answer.scopes, answer.expiresAt, answer.email, signed.origin, core.origin).also(store::save)
    }

    @Test fun createsListsOpensEditsLinksAndDeletesARecord() = runBlocking {
        link()
        val acme = client.create("organizations", mapOf("name" to JsonPrimitive("Acme")))
        val ada = client.create("contacts", mapOf("name" to JsonPrimitive("Ada"), "organization_id" to JsonPrimitive(acme.coreId)))
        // list returns a pair; its first part holds the records, compared here by their name
        // field.
        assertEquals(listOf("Acme"), client.list("organizations", 200).first.map { it["name"]!!.coreString() })
        assertEquals("Ada", client.related("organizations", acme.coreId, "contacts").items.single().name)
        client.update("contacts", ada.coreId, mapOf("email" to JsonPrimitive("ada@acme.test")))
        assertEquals("ada@acme.test", client.get("contacts", ada.coreId)["email"]!!.coreString())
        client.delete("contacts", ada.coreId)
        // Once the contact is deleted, the organization has no related contacts left.
        assertTrue(client.related("organizations", acme.coreId, "contacts").items.isEmpty())
    }

    @Test fun refusesWithoutARecordsAccountOrToken() = runBlocking {
        // Marks the signed-in account as having no records account, so the control service refuses
        // to mint a token.
        signed.control.core.withoutAccount += "robin@org.example"
        val refused = runCatching { signed.client.call(CoreRoutes.token(SignedInControl.DEVICE)) }.exceptionOrNull()
        // The exception's text is the failure message; credential stays null because link() never
        // ran.
        assertTrue(refused.toString(), refused != null && credential == null)
        // With no credential the token provider yields null and the client raises MissingToken.
        assertTrue(runCatching { client.entityContracts() }.exceptionOrNull() is CoreClientError.MissingToken)
        // A token the service never minted is sent as is; the service's refusal surfaces as
        // CoreClientError.Api carrying status 401.
        credential = CoreCredential("forged", emptyList(), "2099-01-01T00:00:00Z", "robin@org.example", signed.origin, core.origin)
        assertEquals(401, (runCatching { client.entityContracts() }.exceptionOrNull() as CoreClientError.Api).status)
    }
}
