package app.navbar.buttons

import app.navbar.events.ButtonHost

object SetupBehaviors {
    /**
     * Sets nothing up.
     */
    object Default : SetupBehavior {
        override fun invoke(host: ButtonHost) {}

        override fun tearDown(host: ButtonHost) {}
    }
}
