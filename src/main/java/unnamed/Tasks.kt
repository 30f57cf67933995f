/*
 * Provides a small task model and the installation id and token flow built on it. A TaskHandle
 * completes once and then drains its ListenerQueue. continueWith and onSuccessTask chain a new
 * task through ContinuationListener, which runs the continuation on an executor.
 * InstallationsService registers the installation once under its lock. ServiceTask fetches a token
 * and hands it to every waiting IdListener. ApiRequester turns HTTP and JSON failures into
 * TesterApiException.
 */
package unnamed

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/** A task that completes once, with a result or an exception, and then runs its listeners. */
abstract class TaskHandle {
    @JvmField
    val listenerQueue = ListenerQueue()
    /**
     * Volatile so flushIfComplete sees a completion made on another thread without taking the
     * lock.
     */
    @Volatile
    var isComplete = false
        private set
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set

    fun setResult(value: Any?) = finish(value, null)

    fun setException(e: Exception) = finish(null, e)

    private fun finish(value: Any?, e: Exception?) {
        synchronized(this) {
            // A second completion throws IllegalStateException and keeps the first outcome.
            Preconditions.checkState("Task is already complete", !isComplete)
            result = value
            exception = e
            isComplete = true
        }
        // Listeners run outside the lock, on the completing thread, so a listener that adds
        // another listener cannot deadlock.
        listenerQueue.flush(this)
    }

    fun resultOrThrow(): Any? {
        // Rethrows the stored exception itself, so callers see the original cause.
        exception?.let { throw it }
        return result
    }

    fun flushIfComplete() {
        // Listeners queued before completion run in finish and later ones run here; the queue
        // hands each listener out once, so each runs once whichever way the race goes.
        if (isComplete) listenerQueue.flush(this)
    }

    fun addListener(listener: (TaskHandle) -> Unit) {
        // Queues before checking, so a completion that lands between the two steps still finds the
        // listener queued.
        listenerQueue.enqueue(listener)
        flushIfComplete()
    }

    fun continueWith(executor: Executor?, continuation: (TaskHandle) -> Any?) = then(executor, continuation, 0)

    fun onSuccessTask(executor: Executor?, continuation: (TaskHandle) -> Any?) = then(executor, continuation, 1)

    private fun then(executor: Executor?, continuation: (TaskHandle) -> Any?, tag: Int): TaskHandle =
        TaskHandleImpl().also { addListener(ContinuationListener(executor!!, continuation, it, tag)) }
}

class TaskHandleImpl : TaskHandle()

class ListenerQueue {
    private val queue = ArrayDeque<(TaskHandle) -> Unit>()

    @Synchronized
    fun enqueue(listener: (TaskHandle) -> Unit) = queue.add(listener)

    fun flush(task: TaskHandle) {
        while (true) {
            // Each listener is taken under the lock but called outside it; two threads flushing at
            // once each take different listeners.
            val listener = synchronized(this) { queue.removeFirstOrNull() } ?: return
            listener(task)
        }
    }
}

class TaskSource {
    @JvmField
    val task = TaskHandleImpl()

    fun setResult(value: Any?) = task.setResult(value)

    fun setException(e: Exception) = task.setException(e)
}

/**
 * Runs the continuation on the executor once the task completes. Tag 0 completes the output with
 * the continuation's value; tag 1 runs it only after a success and completes the output with the
 * outcome of the task it returns.
 */
class ContinuationListener(
    private val executor: Executor,
    private val continuation: (TaskHandle) -> Any?,
    private val output: TaskHandleImpl,
    @JvmField val tag: Int,
) : (TaskHandle) -> Unit {
    override fun invoke(task: TaskHandle) = executor.execute {
        try {
            if (tag == 0) {
                // Any return value, even null or a task, becomes the output's result; a throw
                // fails the output instead.
                output.setResult(continuation(task))
            } else {
                // Rethrows the input's failure so the catch passes it to the output without
                // running the continuation.
                task.resultOrThrow()
                (continuation(task) as TaskHandle).addListener(ContinuationListener(Runnable::run, TaskHandle::resultOrThrow, output, 0))
            }
        } catch (e: Exception) {
            output.setException(e)
        }
    }
}

/** Gives the results of the tasks, in their order, or the first failure. */
class IndexedContinuation(@JvmField val tag: Int, private val tasks: Collection<TaskHandle>) : (TaskHandle) -> Any? {
    /**
     * Runs once all tasks are done; one failure makes map rethrow it, which fails the
     * continuation's task.
     */
    override fun invoke(task: TaskHandle) = tasks.map { it.resultOrThrow() }
}

object TaskUtils {
    /** Completes once every task has completed, whatever their outcome. */
    fun whenAll(tasks: Collection<TaskHandle>): TaskHandleImpl {
        val all = TaskHandleImpl()
        // Counts down once per completion; with three tasks, whichever finishes third takes the
        // count from 1 to 0 and completes all.
        val left = AtomicInteger(tasks.size)
        for (task in tasks) task.addListener { if (left.decrementAndGet() == 0) all.setResult(null) }
        return all
    }

    /**
     * Completes before returning, so a listener added later runs at once on the adding thread.
     */
    fun forResult(value: Any?) = TaskHandleImpl().apply { setResult(value) }
}

object TaskExecutors {
    @JvmField
    val MAIN_THREAD = Schedulers.mainExecutor()
}

/** Runs the caller's request with the installation id and auth token of the results. */
class BoundCallback(@JvmField val holder: MultiRoleHolder, @JvmField val tag: Int, private val request: RequestContext?) : (TaskHandle) -> Any? {
    override fun invoke(task: TaskHandle): Any? {
        // Expects a list of two, the id then the token; destructuring reads elements 0 and 1.
        val (id, token) = task.result as List<*>
        // The request runs synchronously on the continuation's thread and its value is wrapped in
        // an already completed task; a TesterApiException it throws fails the continuation
        // instead.
        return TaskUtils.forResult(request!!.run(id as String, token as String))
    }
}

/** The caller's operation on an installation id and auth token. */
fun interface RequestContext {
    @Throws(TesterApiException::class)
    fun run(fid: String, token: String): Any?
}

enum class ErrorStatus { UNKNOWN }

class TesterApiException(message: String?, @JvmField val status: ErrorStatus, cause: Throwable?, @JvmField val flags: Int) : Exception(message, cause)

object LogWrapper {
    fun logError(tag: String, message: String, e: Throwable?) = Log.e(tag, message, e)
}

/** Sends GET requests to the tester API at baseUrl, authenticated by an installation token. */
class ApiRequester(@JvmField val baseUrl: String) {
    @Throws(TesterApiException::class)
    fun getJson(tag: String, path: String, token: String?): JSONObject {
        try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            // Sends the token as a bearer token in the Authorization header.
            connection.setRequestProperty("Authorization", "Bearer $token")
            try {
                // Any status other than 200 becomes an IOException carrying that status, which the
                // catch below wraps.
                if (connection.responseCode != 200) throw IOException("$tag: HTTP ${connection.responseCode}")
                // Reads the whole body as text before parsing; a body that is not a JSON object
                // throws JSONException.
                return JSONObject(connection.inputStream.bufferedReader().readText())
            } finally {
                // Disconnects whether reading and parsing succeed or not.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Both failure kinds become the same TesterApiException, with the tag in its message
            // and the original exception as cause.
            throw TesterApiException("$tag failed", ErrorStatus.UNKNOWN, e, 0)
        } catch (e: JSONException) {
            throw TesterApiException("$tag failed", ErrorStatus.UNKNOWN, e, 0)
        }
    }
}

/** The installation of this app: its id, and auth tokens from the installations backend. */
class InstallationsService(@JvmField val utils: InstallationsBackend, @JvmField val executor: Executor) {
    /**
     * Guards both fid and listeners.
     */
    @JvmField
    val lock = Any()
    @JvmField
    val listeners = ArrayList<IdListener>()
    private var fid: String? = null

    /** Registers the installation with the backend once. */
    fun ensureConfigured(): String = synchronized(lock) { fid ?: utils.register().also { fid = it } }

    /**
     * Registration happens on the calling thread before the task is made, so a failure there
     * throws instead of failing the task.
     */
    fun fetchId(): TaskHandle = TaskUtils.forResult(ensureConfigured())
}

/** Completes its source with the auth token the service got, or its failure. */
class IdListener(@JvmField val utils: InstallationsBackend, private val source: TaskSource) {
    /**
     * A non-null e wins: the token is ignored and the source fails.
     */
    fun onToken(token: String?, e: Exception?) = if (e == null) source.setResult(token) else source.setException(e)
}

/** Gets an auth token for the installation and hands it to the service's listeners. */
class ServiceTask(private val service: InstallationsService, @JvmField val tag: Int) : Runnable {
    override fun run() {
        var token: String? = null
        var error: Exception? = null
        try {
            // Registers first if needed, then asks for a token; a failure in either step leaves
            // token null and keeps the error.
            token = service.utils.issueToken(service.ensureConfigured())
        } catch (e: Exception) {
            error = e
        }
        // Copies and clears the list under the lock, then calls the listeners outside it, so each
        // waiting listener is answered once and one added meanwhile waits for the next run.
        val listeners = synchronized(service.lock) { service.listeners.toList().also { service.listeners.clear() } }
        // Every listener gets the same token or the same error.
        listeners.forEach { it.onToken(token, error) }
    }
}
