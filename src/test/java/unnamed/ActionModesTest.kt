/*
 * Checks that MultiRoleHolder, built from a context and a platform ActionMode.Callback, carries
 * support-library action modes, menus and items over to that callback. A fake mode records its
 * title and whether finish ran, and the callback records every menu and item it is given. The test
 * drives the holder through createActionMode and onMenuItemClicked. It then checks identities: one
 * wrapper per mode, and the same menu object handed out on repeated calls.
 */
package unnamed

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.android.internal.view.menu.MenuBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActionModesTest {
    /**
     * Fake support action mode that keeps only a title and a finished flag. Every other setter
     * does nothing, and every getter except getTitle returns null.
     */
    class Mode : SupportActionMode() {
        var text: CharSequence? = null
        var finished = false
        override fun setTitle(title: CharSequence?) { text = title }
        override fun setTitle(resId: Int) {}
        override fun setSubtitle(subtitle: CharSequence?) {}
        override fun setSubtitle(resId: Int) {}
        override fun setCustomView(view: View?) {}
        override fun invalidate() {}
        override fun finish() { finished = true }
        override fun getMenu() = null
        override fun getTitle() = text
        override fun getSubtitle() = null
        override fun getCustomView() = null
        override fun getMenuInflater() = null
    }

    @Test
    fun wrapsModeMenuAndItems() {
        val context = RuntimeEnvironment.getApplication()
        val menus = ArrayList<Menu>()
        val items = ArrayList<MenuItem>()
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                // The mode here is whatever the holder passes in; the checks at the end show that
                // the title and the finish call both reach the fake Mode underneath.
                mode.title = "picked"
                mode.finish()
                // ArrayList.add always returns true, so createActionMode reports success after
                // recording the menu.
                return menus.add(menu)
            }
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = items.add(item)
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
        val holder = MultiRoleHolder(context, callback)
        val mode = Mode()
        // A SupportMenu that forwards every Menu call to a real MenuBuilder, so it holds real
        // items that the wrapped menu can read.
        val menu = object : SupportMenu, Menu by MenuBuilder(context) {}
        menu.add("first")
        // Calls twice with the same menu so that two recorded menus can be compared by identity.
        assertTrue(holder.createActionMode(mode, menu) && holder.createActionMode(mode, menu))
        assertEquals("picked", mode.text)
        assertTrue(mode.finished)
        // The same object both times: for one support menu, the holder reuses the menu it gives
        // the callback instead of making a new one per call.
        assertSame(menus[0], menus[1])
        assertEquals("first", menus[0].getItem(0).title)
        // getWrapper caches per mode: the same Mode gives the same wrapper, and a different Mode
        // gives a different one.
        assertSame(holder.getWrapper(mode), holder.getWrapper(mode))
        assertNotSame(holder.getWrapper(mode), holder.getWrapper(Mode()))
        // Makes a SupportMenuItem by delegating to the first real item, to drive the click path.
        val item = object : SupportMenuItem, MenuItem by menu.getItem(0) {}
        assertTrue(holder.onMenuItemClicked(mode, item))
        assertEquals("first", items.single().title)
        // The callback receives a MenuItemWrapper around the support item rather than the item
        // itself, yet the title still reads through it.
        assertTrue(items.single() is MenuItemWrapper)
    }
}
