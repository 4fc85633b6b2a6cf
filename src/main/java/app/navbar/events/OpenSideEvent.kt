/*
 * Bar event naming one side of the bar, LEFT or RIGHT.
 */
package app.navbar.events

import app.navbar.buttons.NavBarButton

class OpenSideEvent(val side: NavBarButton.Side) : NavBarEvent()
