/*
 * Tests MultiRoleHolder as a fragment store. It keeps an added list that ignores duplicates, and
 * active fragment states looked up by fragment id. A removed state leaves a null slot, and a
 * retained fragment is dropped from the view model when its state is removed. The store also swaps
 * bundles per key. FragmentManager logging appears only when that tag is loggable at verbose
 * level.
 */
package unnamed

import android.os.Bundle
import android.util.Log
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FragmentStoreTest {
    private fun logs(t: String) = ShadowLog.getLogsForTag(t).map { it.msg }

    @Test
    fun fragmentStore() {
        val h = MultiRoleHolder(0)
        val (a, b, c) = List(3) { Fragment() }
        h.addFragment(a); h.addFragment(b); h.addFragment(a)
        // getAddedFragments returns a snapshot: c, added afterwards, is not in l.
        val l = h.getAddedFragments()
        h.addFragment(c)
        assertEquals(listOf(a, b), l)
        // Adding a again logs once under the holder's tag and is ignored instead of throwing.
        assertEquals(listOf("Fragment already added: $a"), logs("MultiRoleHolder"))
        val sa = FragmentState(a); val sb = FragmentState(b)
        h.addActive(sa); h.addActive(sb)
        // c is active only in a's child store, so findFragmentInChildren reaches it through a's
        // childRegistry.
        a.childRegistry.store.addActive(FragmentState(c))
        assertEquals(listOf(b, c), listOf(h.findFragment(b.who), h.findFragmentInChildren(c.who)))
        val vm = FragmentViewModel().apply { retainedFragments.add(b) }
        // b retains its instance and is listed in the view model, so removing its state also takes
        // it out of retainedFragments.
        h.quaternary = vm; b.retainInstance = true
        h.removeActive(sb)
        // Removal leaves a null slot instead of shrinking the list, so the active fragments read a
        // and null.
        assertEquals(setOf(a, null), h.getActiveFragments().toSet())
        // The state list has no null entries, only sa.
        assertEquals(listOf(sa), h.getActiveFragmentStates())
        assertTrue(vm.retainedFragments.isEmpty())
        val (x, y) = List(2) { Bundle() }
        // swapBundle stores the new bundle and returns the previous one: null, then x, then y,
        // then null once null has been stored.
        assertEquals(listOf(null, x, y, null), listOf(x, y, null, null).map { h.swapBundle("k", it) })
    }

    @Test
    fun activeSlots() {
        val h = MultiRoleHolder(0)
        val a = Fragment()
        val s1 = FragmentState(a); val s2 = FragmentState(a)
        h.addActive(s1); h.addActive(s2)
        h.removeActive(s2)
        // After two states are added for one fragment and s2 is removed, s1 is still the active
        // state for a.
        assertSame(s1, h.getActiveFragmentStates().single())
        // Without verbose logging for FragmentManager, adding and removing log nothing.
        assertTrue(logs("FragmentManager").isEmpty())
        ShadowLog.setLoggable("FragmentManager", Log.VERBOSE)
        // Removing s1 twice logs only once, so the second removal finds nothing and stays silent.
        h.removeActive(s1); h.removeActive(s1)
        assertNull(h.findFragment(a.who) ?: h.findFragmentInChildren(a.who))
        // Adding a state again after removal makes the fragment findable by id once more.
        h.addActive(s2)
        assertSame(a, h.findFragment(a.who))
        assertEquals(listOf("Removed fragment from active set $a", "Added fragment to active set $a"), logs("FragmentManager"))
    }
}
