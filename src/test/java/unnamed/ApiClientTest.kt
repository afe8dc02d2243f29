/*
 * The backend client against the running backend stand-in: sign-in, a channel's sources with every
 * error the server gives, and the catalogue.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.TestBackend.asDevice

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accounts = AccountPreferences(app)
    /**
     * Counts each sign-out callback, so the test can check that ApiAccessDenied triggers it
     * exactly once.
     */
    private var signedOut = 0
    private val client = ApiClient(app, accounts, { _: Any? -> signedOut++ })

    @Before
    fun startBackend() = TestBackend.start()

    private fun login(user: String, password: String) = runBlocking { client.login(user, password) }
    /**
     * The casts throw ClassCastException when the result is not an ApiSuccess holding the expected
     * response, which fails the test.
     */
    private fun loginAnswer(user: String, password: String) = (login(user, password) as ApiSuccess).value as LoginResponse
    private fun source(id: String, api: ApiClient = client) = (runBlocking { api.fetchSources(id) } as ApiSuccess).value as SourceResponse

    @Test
    fun signIn() {
        asDevice("phone")
        val answer = loginAnswer("alice", "alice-pass")
        assertTrue(answer.success)
        assertEquals("active", answer.subscription?.status)
        // A wrong password still comes back as ApiSuccess, with invalid_credentials in its error
        // field.
        assertEquals("invalid_credentials", loginAnswer("alice", "wrong").error)

        // With alice stored and then signed in from the tablet, the phone's next source request is
        // denied and reports the sign-out.
        accounts.setAccount("alice")
        asDevice("tablet")
        loginAnswer("alice", "alice-pass")
        asDevice("phone")
        assertSame(ApiAccessDenied, runBlocking { client.fetchSources("news24") })
        assertEquals(1, signedOut)

        // Nothing listens on port 1, so the request fails as ApiNetworkError rather than returning
        // an answer.
        val noServer = ApiClient(app, accounts, { _: Any? -> }, "http://localhost:1")
        assertSame(ApiNetworkError, runBlocking { noServer.login("alice", "alice-pass") })
    }

    @Test
    fun sourcesAndTheirErrors() {
        asDevice("anonymous")
        val free = source("news24")
        assertTrue(free.success)
        assertEquals(listOf("HD", "SD"), free.sources.map { it.label })
        assertTrue(free.sources[0].url!!.endsWith("/streams/news24/hd.m3u8"))
        assertEquals("premium", source("sports1").error)
        assertEquals("not_found", source("nowhere").error)
        assertEquals("unsupported", source("retro").error)
        // Each user's sign-in leads to a different refusal for sports1: bob not_in_package, carol
        // expired and dave renew.
        for ((user, code) in listOf("bob" to "not_in_package", "carol" to "expired", "dave" to "renew")) {
            asDevice(user)
            loginAnswer(user, "$user-pass")
            assertEquals(code, source("sports1").error)
        }
        TestBackend.addPaidAccount()
        loginAnswer("paid", "paid-pass")
        assertTrue(source("sports1").success)
        assertEquals("maintenance", source("sports2").error)
        // A client whose base URL points at an unknown path gets back a response whose error is
        // null.
        assertNull(source("sports1", ApiClient(app, accounts, { _: Any? -> }, client.baseUrl + "/nowhere")).error)

        asDevice("eager")
        // Ten rapid requests from one device: the tenth is refused with slow_down and success
        // false.
        val burst = List(10) { source("news24") }
        assertEquals("slow_down", burst.last().error)
        assertFalse(burst.last().success)
    }

    @Test
    fun catalogueComesBackDecoded() {
        asDevice("tv")
        loginAnswer("bob", "bob-pass")
        val config = (runBlocking { client.fetchCatalog() } as ApiSuccess).value as ServerConfig
        assertEquals("news24", config.servers.first().id)
        assertTrue(config.servers.first { it.id == "sports1" }.isLocked)
        assertEquals(listOf("News", "Sports", "Movies"), config.statusNames)
        assertEquals(12, config.update?.versionCode)
        assertTrue(config.subscription!!.active)
    }
}
