package app.navbar.events

/**
 * What a navigation bar button asks its section to do.
 */
sealed class NavBarEvent
