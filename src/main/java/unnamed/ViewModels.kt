/*
 * Defines view-model entries that own Closeables, a map of entries keyed by nullable strings, and
 * a factory chain that builds entries by reflection. ModelFactory.createFromKey takes the class
 * out of the key and hands it to createWithExtras, which ignores the extras and calls create. A
 * subclass can therefore step in at any of the three levels. CreationExtras carries an untyped
 * map, and MutableExtras starts from a copy of another one.
 */
package unnamed

import java.io.Closeable

/** A view model; clear() closes what it holds. */
open class ViewModelEntry {
    @JvmField
    val closeables = ArrayList<Closeable>()

    /**
     * Closes each held Closeable in list order through CloseUtils.closeQuietly. The list is not
     * emptied afterwards, so a second clear() passes the same objects again.
     */
    fun clear() = closeables.forEach(CloseUtils::closeQuietly)
}

class ViewModelStoreMap {
    @JvmField
    val models = HashMap<String?, ViewModelEntry>()
}

class ModelClassKey(@JvmField val modelClass: Class<out ViewModelEntry>?) {
    /**
     * Gives false rather than throwing when modelClass is null or when value is null or of another
     * class, since Class.isInstance(null) is false.
     */
    fun isInstance(value: Any?) = modelClass?.isInstance(value) == true
}

/** Creates view models; the plain factory uses the class's no-argument constructor. */
open class ModelFactory {
    /**
     * The !! throws NullPointerException for a key built with a null class, before any extras are
     * looked at.
     */
    open fun createFromKey(key: ModelClassKey, extras: CreationExtras): ViewModelEntry = createWithExtras(key.modelClass!!, extras)

    open fun createWithExtras(modelClass: Class<out ViewModelEntry>, extras: CreationExtras): ViewModelEntry = create(modelClass)

    /**
     * Reflection throws NoSuchMethodException if the class has no such constructor, and passes on
     * any exception the constructor throws.
     */
    open fun create(modelClass: Class<out ViewModelEntry>): ViewModelEntry = modelClass.getDeclaredConstructor().newInstance()
}

/** A factory whose view models keep saved state in registry while lifecycle lives. */
open class SavedStateFactory(@JvmField val lifecycle: Any?, @JvmField val registry: MutableSet<ViewModelEntry>?) : ModelFactory()

object LifecycleBinder {
    /**
     * Returns the set's add result, which is false for an entry already registered. A null entry
     * throws NullPointerException at the !!.
     */
    fun attach(entry: ViewModelEntry?, registry: MutableSet<ViewModelEntry>, lifecycle: Any) = registry.add(entry!!)
}

open class CreationExtras {
    @JvmField
    val extrasMap = HashMap<Any?, Any?>()
}

class MutableExtras(initial: CreationExtras?) : CreationExtras() {
    init {
        // Copies the entries once at construction, so later changes to initial do not show here. A
        // null initial leaves the map empty.
        initial?.let { extrasMap.putAll(it.extrasMap) }
    }
}

object ExtrasKeys {
    @JvmField
    val VIEW_MODEL_KEY = Any()
}

class SyncLock(@JvmField val tag: Int)
