/*
 * Supplies dependencies and wiring objects. LazyValue caches its provider's value after the first
 * get, and ValueHolder gives a fixed value. QueueHandle is an executor that runs its tasks one at
 * a time on the IO dispatcher. The remaining classes bundle the context, executors and queues that
 * their users take.
 */
package unnamed

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/** Gives the value of its provider, got once on first use. */
class LazyValue(private val provider: DependencyProvider) : DependencyProvider {
    /**
     * lazy is synchronized by default, so concurrent first calls still call the provider once, and
     * a null value is cached too; if the provider throws, the next get calls it again.
     */
    private val value by lazy { provider.get() }

    override fun get() = value
}

class ValueHolder(@JvmField val value: Any?) : DependencyProvider {
    override fun get() = value
}

/** A provider whose value may only be there later; the caller hands it in. */
fun interface DeferredProvider : DependencyProvider

class MultiFunction(@JvmField val tag: Int)

class SchedulerConfig

class BackgroundScheduler(
    @JvmField val context: Context?,
    @JvmField val function: MultiFunction,
    @JvmField val config: SchedulerConfig?,
    @JvmField val service: ScheduledExecutorService?,
)

class AppConfig(@JvmField val projectNumber: String)

/** A serial queue of tasks. */
class QueueHandle(@JvmField val tag: Int) : Executor by Dispatchers.IO.limitedParallelism(1).asExecutor()

class EventStore

class ServiceCoordinator(
    @JvmField val context: Context?,
    @JvmField val holder: MultiRoleHolder?,
    @JvmField val connector: ServiceConnector?,
    @JvmField val queue: QueueHandle,
    @JvmField val executor: Executor?,
)

class ServiceConnector(
    @JvmField val context: Context?,
    @JvmField val holder: MultiRoleHolder?,
    @JvmField val queue: QueueHandle,
    @JvmField val executor: Executor?,
    @JvmField val secondExecutor: Executor?,
)
