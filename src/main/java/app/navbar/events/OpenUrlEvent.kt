/*
 * Bar event carrying the url to open.
 */
package app.navbar.events

class OpenUrlEvent(val url: String) : NavBarEvent()
