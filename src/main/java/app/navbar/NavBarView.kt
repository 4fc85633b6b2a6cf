/*
 * Null-object navigation bar: it accepts every call and does nothing.
 */
package app.navbar

import android.view.View
import android.view.ViewGroup
import android.widget.Space
import androidx.appcompat.app.AppCompatActivity

/**
 * A navigation bar that shows nothing, for sections without navigation such as the hidden login.
 */
class NavBarView(private val context: AppCompatActivity) : NavBarContract {
    /**
     * A GONE Space takes no room in the parent, and each call builds a new one.
     */
    override fun createView(parent: ViewGroup): View = Space(context).apply { visibility = View.GONE }

    override fun setListener(listener: NavBarListener) {}

    override fun onBackPressed(): Boolean = false

    override fun refresh() {}
}
