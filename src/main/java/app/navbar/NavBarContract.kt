/*
 * Lifecycle of a section's navigation bar: the section builds its view and wires its listener. It
 * then forwards back presses and periodic refreshes to the bar.
 */
package app.navbar

import android.view.View
import android.view.ViewGroup

/**
 * A web section's navigation bar.
 */
interface NavBarContract {
    fun createView(parent: ViewGroup): View

    fun setListener(listener: NavBarListener)

    /**
     * True when the bar handled the back press itself.
     */
    fun onBackPressed(): Boolean

    /**
     * Called on the section's periodic refresh.
     */
    fun refresh()
}
