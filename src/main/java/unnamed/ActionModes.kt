/*
 * Adapts support-library action modes and menus to the framework types: ActionModeWrapper forwards
 * every call to the wrapped support mode, and MenuWrapper and MenuItemWrapper delegate every Menu
 * and MenuItem member to the object they wrap. ActionModeWrapper reads its wrapped mode again on
 * each call. The two delegating wrappers capture theirs once, when they are built, so a null
 * wrapped menu or item fails at construction.
 */
package unnamed

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

/** The support library's action mode; the caller hands it in. */
abstract class SupportActionMode : ActionMode()

/** A framework ActionMode that forwards to a support action mode. */
class ActionModeWrapper(@JvmField val context: Context?, @JvmField val wrappedMode: SupportActionMode?) : ActionMode() {
    /**
     * Unwraps on every access, so any forwarded call throws a NullPointerException while
     * wrappedMode is null.
     */
    private val mode
        get() = wrappedMode!!

    override fun setTitle(title: CharSequence?) = mode.setTitle(title)

    override fun setTitle(resId: Int) = mode.setTitle(resId)

    override fun setSubtitle(subtitle: CharSequence?) = mode.setSubtitle(subtitle)

    override fun setSubtitle(resId: Int) = mode.setSubtitle(resId)

    override fun setCustomView(view: View?) = mode.setCustomView(view)

    override fun invalidate() = mode.invalidate()

    override fun finish() = mode.finish()

    override fun getMenu(): Menu? = mode.menu

    override fun getTitle(): CharSequence? = mode.title

    override fun getSubtitle(): CharSequence? = mode.subtitle

    override fun getCustomView(): View? = mode.customView

    override fun getMenuInflater(): MenuInflater? = mode.menuInflater
}

interface SupportMenu : Menu

interface SupportMenuItem : MenuItem

class MenuWrapper(@JvmField val context: Context?, @JvmField val wrappedMenu: SupportMenu?) : Menu by wrappedMenu!!

class MenuItemWrapper(@JvmField val context: Context?, @JvmField val wrappedItem: SupportMenuItem?) : MenuItem by wrappedItem!!
