/*
 * Uses its own Side enum, a separate type from NavBarButton.Side.
 */
package app.navbar.events

class ToggleDrawerEvent(val side: Side) : NavBarEvent() {
    enum class Side { LEFT, RIGHT }
}
