package app.navbar

/**
 * The section a navigation bar belongs to.
 */
interface NavBarListener
