/*
 * Contract for a bar title: the view it builds for a given parent.
 */
package app.navbar.title

import android.view.View
import android.view.ViewGroup

/**
 * The title of a navigation bar; the view is built once and then reused.
 */
interface NavBarTitle {
    fun generateView(parent: ViewGroup): View
}
