/*
 * Checks that getViewModel keeps one entry per key in a ViewModelStoreMap. It reuses an entry of
 * the same class and replaces one of another class, closing the old entry's closeables. It also
 * passes the key to the factory in the creation extras.
 */
package unnamed

import java.io.Closeable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    class First : ViewModelEntry()

    class Second : ViewModelEntry()

    @Test
    fun reusesOrReplacesEntries() {
        val names = ArrayList<Any?>()
        val factory = object : ModelFactory() {
            override fun createWithExtras(modelClass: Class<out ViewModelEntry>, extras: CreationExtras): ViewModelEntry {
                // Records the key found in the extras on each creation.
                names.add(extras.extrasMap[ExtrasKeys.VIEW_MODEL_KEY])
                return super.createWithExtras(modelClass, extras)
            }
        }
        val store = ViewModelStoreMap()
        val holder = MultiRoleHolder(store, factory, CreationExtras())
        val first = holder.getViewModel(ModelClassKey(First::class.java), "a")
        var closed = false
        first.closeables.add(Closeable { closed = true })
        /**
         * The same class and key return the stored entry without calling the factory.
         */
        assertSame(first, holder.getViewModel(ModelClassKey(First::class.java), "a"))
        val second = holder.getViewModel(ModelClassKey(Second::class.java), "a")
        assertTrue(second is Second && store.models["a"] === second && closed)
        /**
         * There are only two creations, because the reuse never reached the factory.
         */
        assertEquals(listOf("a", "a"), names)
    }

    @Test
    fun plainAndSavedStateFactories() {
        val plain = object : ModelFactory() {
            // Overrides only create, so the holder returns Second although First was asked for.
            override fun create(modelClass: Class<out ViewModelEntry>) = Second()
        }
        assertTrue(MultiRoleHolder(ViewModelStoreMap(), plain, CreationExtras()).getViewModel(ModelClassKey(First::class.java), "b") is Second)
        val registry = HashSet<ViewModelEntry>()
        val holder = MultiRoleHolder(ViewModelStoreMap(), SavedStateFactory(Any(), registry), CreationExtras())
        val entry = holder.getViewModel(ModelClassKey(First::class.java), "c")
        // The saved-state factory leaves a new entry unregistered; only the second getViewModel,
        // which reuses it, puts it in the registry.
        assertTrue(registry.isEmpty())
        holder.getViewModel(ModelClassKey(First::class.java), "c")
        assertEquals(setOf(entry), registry)
    }
}
