/*
 * Bar event that carries a selector string and no other data.
 */
package app.navbar.events

class ClickElementEvent(val selector: String) : NavBarEvent()
