/*
 * Sets a view's top margin in pixels.
 */
package app

import android.view.View
import android.view.ViewGroup

/**
 * The view's layout params must be MarginLayoutParams.
 */
fun View.setTopMargin(px: Int) {
    (layoutParams as ViewGroup.MarginLayoutParams).topMargin = px
    // Reassigning goes through setLayoutParams, which requests a new layout; only changing
    // topMargin would not trigger one.
    layoutParams = layoutParams
}
