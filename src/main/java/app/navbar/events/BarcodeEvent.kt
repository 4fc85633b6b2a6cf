/*
 * Bar event that carries a url pattern and nothing else.
 */
package app.navbar.events

class BarcodeEvent(val urlPattern: String) : NavBarEvent()
