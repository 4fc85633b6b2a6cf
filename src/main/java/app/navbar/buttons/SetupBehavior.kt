/*
 * Pairs a setup step on a host with its undo, each given the host.
 */
package app.navbar.buttons

import app.navbar.events.ButtonHost

/**
 * Runs when a button gets a host, and tears down when the host is taken away.
 */
interface SetupBehavior {
    operator fun invoke(host: ButtonHost)

    fun tearDown(host: ButtonHost)
}
