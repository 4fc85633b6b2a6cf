/*
 * Stock setup behaviors for bar buttons: one that does nothing, and one that turns a menu button's
 * setup and tear-down into events for its side.
 */
package app.navbar.buttons

import app.navbar.events.ButtonHost
import app.navbar.events.ButtonsEvent
import app.navbar.events.OpenSideEvent
import app.sidemenu.NavBarButtonItem

object SetupBehaviors {
    /**
     * Sets nothing up.
     */
    object Default : SetupBehavior {
        override fun invoke(host: ButtonHost) {}

        override fun tearDown(host: ButtonHost) {}
    }

    /**
     * A menu button fills its side's drawer with the menu items, and empties it when taken away.
     */
    class SideMenu(private val side: NavBarButton.Side, private val items: List<NavBarButtonItem>) : SetupBehavior {
        /**
         * Setup sends the host a ButtonsEvent holding this button's side and items.
         */
        override fun invoke(host: ButtonHost) = host.handleEvent(ButtonsEvent(side, items))

        /**
         * Tear-down sends the host an OpenSideEvent for the same side.
         */
        override fun tearDown(host: ButtonHost) = host.handleEvent(OpenSideEvent(side))
    }
}
