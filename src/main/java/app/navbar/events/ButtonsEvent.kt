package app.navbar.events

import app.navbar.buttons.NavBarButton
import app.sidemenu.NavBarButtonItem

/**
 * Fills a side menu with items.
 */
class ButtonsEvent(val side: NavBarButton.Side, val items: List<NavBarButtonItem>) : NavBarEvent()
