/*
 * Models fragments with a random identity, flags for being added and for retaining their instance,
 * and a registry for their children; FragmentViewModel keeps the retaining fragments in a set.
 */
package unnamed

import android.util.Log
import java.util.UUID

open class Fragment {
    @JvmField
    val who: String = UUID.randomUUID().toString()
    @JvmField
    var added = false
    @JvmField
    var retainInstance = false
    @JvmField
    val childRegistry = FragmentRegistry()

    override fun toString() = "Fragment{$who}"
}

/** The fragment store of one fragment's children. */
class FragmentRegistry {
    @JvmField
    val store = MultiRoleHolder(0)

    companion object {
        // Asks the platform log whether the FragmentManager tag is enabled at level.
        fun isLoggable(level: Int) = Log.isLoggable("FragmentManager", level)
    }
}

class FragmentState(@JvmField val fragment: Fragment)

/** Keeps the fragments that retain their instance. */
class FragmentViewModel {
    @JvmField
    val retainedFragments = HashSet<Fragment>()

    fun removeRetainedFragment(fragment: Fragment) = retainedFragments.remove(fragment)
}
