/*
 * A fun interface, so a lambda returning a NavBarEvent can serve as one.
 */
package app.navbar.buttons

import app.navbar.events.NavBarEvent

/**
 * The event a button click sends to the navigation bar.
 */
fun interface ClickBehavior {
    operator fun invoke(): NavBarEvent
}
