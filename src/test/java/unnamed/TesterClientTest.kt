/*
 * Tests release lookup against a loopback TesterApiServer that knows only r1, for apkHash=h1.
 * Direct calls check the request path, the bearer token and how failures are wrapped. The
 * combineTasks tests check that the installation id and token reach the request, and that the task
 * completes once the main looper idles.
 */
package unnamed

import android.os.Looper
import java.io.IOException
import java.util.concurrent.Executor
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TesterClientTest {
    private val server = TesterApiServer(mapOf("apkHash=h1" to "r1"))
    /**
     * Runs each task on the calling thread, so callbacks finish before the call returns.
     */
    private val direct = Executor(Runnable::run)
    private fun client(service: InstallationsService? = null) =
        MultiRoleHolder(AppConfig("123"), DeferredProvider { service }, ApiRequester(server.baseUrl), direct, 7)

    /**
     * Runs queued main-looper work, which these tests do before reading a combineTasks task.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun close() = server.close()

    @Test
    fun findsInstalledRelease() {
        assertEquals("r1", client().findInstalledRelease("abc", "tok", "apkHash", "h1"))
        assertEquals("/v1alpha/projects/123/installations/abc/releases:find?apkHash=h1", server.lastPath)
        assertEquals("tok", server.lastToken)
    }

    @Test
    fun failuresAreTesterApiExceptions() {
        // h2 is unknown, so the server answers {} with no release; the JSONException from that is
        // wrapped as UNKNOWN and logged once.
        val e = runCatching { client().findInstalledRelease("abc", "tok", "apkHash", "h2") }.exceptionOrNull() as TesterApiException
        assertTrue(e.status == ErrorStatus.UNKNOWN && e.cause is JSONException)
        assertTrue(ShadowLog.getLogsForTag("TesterApiClient").single().throwable === e.cause)
        // With the server stopped the connection fails, which gives an IOException cause.
        server.close()
        val down = runCatching { client().findInstalledRelease("abc", "tok", "apkHash", "h1") }.exceptionOrNull() as TesterApiException
        assertTrue(down.status == ErrorStatus.UNKNOWN && down.cause is IOException)
    }

    @Test
    fun combineTasksRunsRequestWithIdAndToken() {
        val service = InstallationsService(InstallationsBackend(), direct)
        val holder = client(service)
        var got: List<String> = emptyList()
        val task = holder.combineTasks { fid, token -> got = listOf(fid, token); holder.findInstalledRelease(fid, token, "apkHash", "h1") }
        idle()
        assertEquals("r1", task.resultOrThrow())
        // The id is the one the service registered, and the token is the one the server received.
        assertEquals(listOf(service.ensureConfigured(), server.lastToken), got)
        val failing = holder.combineTasks { fid, token -> holder.findInstalledRelease(fid, token, "apkHash", "none") }
        idle()
        assertTrue(failing.isComplete && failing.exception is TesterApiException)
    }

    @Test
    fun tokenFailureIsWrapped() {
        val error = IOException("no token")
        lateinit var service: InstallationsService
        // This executor ignores its task and instead reports the error, with no token, to every
        // listener, so fetching a token fails; lateinit lets the lambda refer to the service it is
        // built into.
        service = InstallationsService(InstallationsBackend()) { service.listeners.toList().forEach { it.onToken(null, error) } }
        val task = client(service).combineTasks { _, _ -> "unused" }
        idle()
        val e = task.exception as TesterApiException
        assertTrue(e.status == ErrorStatus.UNKNOWN && e.cause === error)
    }
}
