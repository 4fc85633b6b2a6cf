/*
 * Carries a script and a callback that takes a String and the PageConsumer that ran it.
 */
package app.navbar.events

import app.login.injection.PageConsumer

class EvalScriptEvent(val script: String, val callback: (String, PageConsumer) -> Unit) : NavBarEvent()
