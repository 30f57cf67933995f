/*
 * Gathers small shared helpers: provider and callback interfaces, error logging under one tag,
 * precondition checks that throw on a false condition, a main-thread check, quiet closing, and
 * TaskAdapter, which either passes a task's result on or turns its failure into an exception.
 */
package unnamed

import android.os.Looper
import android.util.Log
import java.io.Closeable

/** A source of one value, built or looked up when get() is called. */
fun interface DependencyProvider {
    fun get(): Any?
}

interface InstanceFactory : DependencyProvider

interface ValueSupplier : DependencyProvider

interface CompletionListener {
    fun onSuccess(result: Any?)

    fun onFailure(e: Exception)
}

fun interface RemoteCall {
    fun accept(target: Any?, result: Any?)
}

object Logger {
    private const val TAG = "MultiRoleHolder"

    /**
     * Plain concatenation, so a null text shows up as the word null.
     */
    fun errorWithText(prefix: String, text: String?) = Log.e(TAG, prefix + text)

    fun errorWithObject(prefix: String, value: Any?) = Log.e(TAG, prefix + value)
}

object Preconditions {
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }

    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }
}

object ThreadChecks {
    /**
     * Passes only on the thread that owns the main Looper; a thread without a Looper gets null
     * from myLooper and fails.
     */
    fun checkMainThread() = Preconditions.checkState("Not in application's main thread", Looper.myLooper() == Looper.getMainLooper())
}

object CloseUtils {
    fun closeQuietly(closeable: Closeable?) {
        try {
            // Any Exception from close is dropped; a Throwable that is not an Exception still
            // propagates.
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }
}

/**
 * A continuation over a finished task: tag 6 passes the results on and wraps a failure in a
 * TesterApiException. The companion reports an unsupported capture processor.
 */
class TaskAdapter(@JvmField val tag: Int) : (TaskHandle) -> Any? {
    override fun invoke(task: TaskHandle): Any? {
        // A task that holds no exception gives its result as is, even null; a failure becomes the
        // cause of the thrown exception, so its trace is kept.
        val e = task.exception ?: return task.result
        throw TesterApiException("Failed to get the installation id and auth token", ErrorStatus.UNKNOWN, e, 0)
    }

    companion object {
        fun reportUnsupported() = Log.e("TaskAdapter", "Unsupported capture processor option")
    }
}
