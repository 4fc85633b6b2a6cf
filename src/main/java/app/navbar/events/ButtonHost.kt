/*
 * Receiver of a button's events; eval takes the button's tag, which may be null.
 */
package app.navbar.events

/**
 * What a navigation bar button talks to: it sends its click events and reports its tag.
 */
interface ButtonHost {
    fun handleEvent(event: NavBarEvent)

    fun eval(tag: String?)
}
