/*
 * Keeps text in one file with a version counter. Each write bumps the version, and MutableHandle
 * keeps only the newest state it is offered. InitLockBlock runs under the handle's mutex: it reads
 * the file, passes the text through the holder's init tasks in order and writes the result back.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StoreState(@JvmField val version: Int, @JvmField val data: String)

/** A store of text in one file; each write makes a newer state. */
class PersistentStore(@JvmField val file: File) {
    @JvmField
    val cache = MutableHandle()
    @Volatile
    private var version = 0

    fun coordinator() = cache

    /**
     * A missing file reads as empty text, with the current version.
     */
    fun read() = StoreState(version, if (file.exists()) file.readText() else "")

    fun write(data: String): StoreState {
        file.writeText(data)
        // The version rises only after writeText returns, so a failed write leaves it unchanged.
        return StoreState(++version, data)
    }

    companion object {
        fun readInitialState(store: PersistentStore, hasLock: Boolean) = store.read()
    }
}

/** Guards the store and holds its newest state. */
class MutableHandle {
    private val mutex = Mutex()
    @JvmField
    var state: StoreState? = null

    /**
     * The Mutex is not reentrant, so a block that calls withLock again suspends forever.
     */
    suspend fun withLock(block: InitLockBlock): Any? = mutex.withLock { block.run() }

    @Synchronized
    fun tryUpdate(newState: StoreState) {
        // Ignores a state that is not newer; holding version 3, an update with version 3 or 2 is
        // dropped and one with 4 replaces it.
        if (state.let { it == null || it.version < newState.version }) state = newState
    }
}

/** Runs the holder's init tasks, each a (String) -> String, on the stored data and writes the result. */
class InitLockBlock(private val store: PersistentStore, private val holder: MultiRoleHolder, continuation: Any?) {
    suspend fun run(): StoreState {
        var data = store.read().data
        // Each task gets the previous task's output; with no tasks, the stored text is written
        // back unchanged under a new version.
        for (task in holder.quaternary as List<*>) {
            @Suppress("UNCHECKED_CAST")
            data = (task as (String) -> String)(data)
        }
        return store.write(data)
    }
}
