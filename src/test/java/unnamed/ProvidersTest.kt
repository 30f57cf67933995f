/*
 * Checks MultiRoleHolder as a provider whose kind, the last constructor argument, decides what
 * get() builds from the four providers it holds. Kinds 6, 14 and 16 build a BackgroundScheduler, a
 * ServiceCoordinator and a ServiceConnector. Kind 8 gives a holder of kind 7 that looks up
 * releases on a local test server, and kind 0 gives a holder of kind 22. A holder can itself be
 * passed as a provider, and then it supplies what it builds.
 */
package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    /**
     * A provider that always returns v, so each built field can be matched to the value passed in.
     */
    private fun p(v: Any?) = DependencyProvider { v }

    @Test
    fun kindsBuildFromWhatProvidersGive() {
        val ctx = RuntimeEnvironment.getApplication()
        val exec = Executor(Runnable::run)
        val config = SchedulerConfig()
        val sched = ScheduledThreadPoolExecutor(1)
        // Kind 6 takes context, config and service from the first three providers in order.
        val bg = MultiRoleHolder(p(ctx), p(config), p(sched), p(exec), 6).get() as BackgroundScheduler
        assertEquals(listOf(ctx, config, sched), listOf(bg.context, bg.config, bg.service))
        val server = TesterApiServer(mapOf("apkHash=h1" to "r1"))
        val app = AppConfig("42")
        val deferred = DeferredProvider { null }
        val requester = ApiRequester(server.baseUrl)
        val k8 = MultiRoleHolder(p(app), p(deferred), p(requester), ValueHolder(exec), 8)
        val client = k8.get() as MultiRoleHolder
        // The kind-7 client holds the supplied values as they are, with the executor taken out of
        // its ValueHolder.
        assertEquals(listOf(7, app, deferred, requester, exec), with(client) { listOf(kind, primary, secondary, tertiary, quaternary) })
        // Asks the test server, which maps apkHash=h1 to r1.
        assertEquals("r1", client.findInstalledRelease("f", "t", "apkHash", "h1"))
        server.close()
        // k8 passed as a provider gives its kind-7 client, and the ValueHolder holding null
        // becomes a null secondExecutor.
        val connector = MultiRoleHolder(p(ctx), k8, p(exec), ValueHolder(null), 16).get() as ServiceConnector
        assertEquals(listOf(ctx, app, exec, null), with(connector) { listOf(context, holder!!.primary, executor, secondExecutor) })
        // A connector built from null providers still serves as the coordinator's connector input.
        val k16 = MultiRoleHolder(p(ctx), k8, p(null), p(null), 16)
        val coordinator = MultiRoleHolder(p(ctx), k8, k16, p(exec), 14).get() as ServiceCoordinator
        assertEquals(listOf(ctx, requester, app, exec), with(coordinator) { listOf(context, holder!!.tertiary, connector!!.holder!!.primary, executor) })
        val (a, b, capture) = listOf(EventStore(), EventStore(), CaptureNodeHolder(0))
        var made = 0
        // LazyValue runs its block on first use only, so after two get() calls the capture holder
        // has been made once.
        val other = MultiRoleHolder(p(exec), p(a), LazyValue { made++; capture }, p(b), 0)
        repeat(2) {
            val built = other.get() as MultiRoleHolder
            assertEquals(listOf(22, exec, a, capture, b), with(built) { listOf(kind, primary, secondary, tertiary, quaternary) })
        }
        assertEquals(1, made)
    }
}
