/*
 * Contract for a bar button: it supplies its view and optional tag, and is given a nullable
 * ButtonHost. The bar recycles it on refresh.
 */
package app.navbar.buttons

import android.view.View
import app.navbar.events.ButtonHost

/**
 * A button of the navigation bar. The bar calls onRecycle on its periodic refresh.
 */
interface NavBarButton {
    fun getView(): View

    fun onRecycle()

    fun setHost(host: ButtonHost?)

    fun getTag(): String?

    /**
     * The side a button or a side menu belongs to; ordinal 0 is the left one.
     */
    enum class Side { LEFT, RIGHT }
}
