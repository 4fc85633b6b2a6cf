/*
 * Drives SessionStateRepository with an in-memory credential store and a listener that records
 * each event as a word, then compares the recorded sequence. The tests pin which setLoggedIn
 * transitions produce which events, that repeated values send nothing, and that a listener may
 * unsubscribe while an event is being delivered.
 */
package app.login

import com.mivario.mobile.framework.data.login.LoginEventListener
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionStateRepositoryTest {

    /**
     * credentials drives both isRemembered and hasCredentials; loggedIn stays null until the
     * session persists a flag.
     */
    private class MemoryLoginInfo(var credentials: Boolean) : LoginInfoRepository {
        var loggedIn: Boolean? = null
        override fun isRemembered() = credentials
        override fun hasCredentials() = credentials
        override fun getUserId() = "user"
        override fun getToken() = "token"
        override fun saveCredentials(username: String, token: String) {}
        override fun markLoggedIn() {}
        override fun setLoggedIn(isLoggedIn: Boolean) { loggedIn = isLoggedIn }
    }

    private class Recorder : LoginEventListener() {
        val events = mutableListOf<String>()
        override fun onLoggedIn() { events += "loggedIn" }
        override fun onLoggedOut() { events += "loggedOut" }
        override fun onLoginFailed() { events += "failed" }
        override fun onLoginRequired() { events += "required" }
        override fun onLoginSuccessful() { events += "successful" }
        override fun onReLoginRequired() { events += "reLogin" }
    }

    @Test
    fun loginStateChangesBecomeEvents() {
        val info = MemoryLoginInfo(credentials = false)
        val session = SessionStateRepository(info)
        val recorder = Recorder()
        session.addListener(recorder)

        // Without stored credentials, the first false sends required and the repeated false sends
        // nothing. The true that follows sends successful, and the next false sends loggedOut.
        session.setLoggedIn(false)
        session.setLoggedIn(false)
        session.setLoggedIn(true)
        assertEquals(true, info.loggedIn)
        session.setLoggedIn(false)
        session.notifyLoginFailed()

        // repeats send nothing; the flag is persisted as it changes
        assertEquals(listOf("required", "successful", "loggedOut", "failed"), recorder.events)
        // The last persisted flag comes from the final setLoggedIn(false).
        assertEquals(false, info.loggedIn)
    }

    @Test
    fun storedCredentialsAskForReLoginAndFirstTrueIsLoggedIn() {
        val session = SessionStateRepository(MemoryLoginInfo(credentials = true))
        val recorder = Recorder()
        session.addListener(recorder)
        // With stored credentials, asking for re-login sends reLogin.
        session.setReLoginRequired(true)

        // This false adds nothing to the list. After reset and a fresh subscription, the first
        // true is reported as loggedIn rather than successful, and it appears once.
        session.setLoggedIn(false)
        session.reset()
        session.addListener(recorder)
        session.setLoggedIn(true)

        assertEquals(listOf("reLogin", "loggedIn"), recorder.events)
    }

    @Test
    fun listenerMayRemoveItselfWhileEventsAreSent() {
        val session = SessionStateRepository(MemoryLoginInfo(credentials = false))
        // like LoginEventObserver, it unsubscribes in onLoggedIn; the listeners after it still get
        // the event
        val observer = object : LoginEventListener() {
            override fun onLoggedIn() { session.removeListener(this) }
        }
        val recorder = Recorder()
        session.addListener(observer)
        session.addListener(recorder)

        // On the first true the observer removes itself, yet the recorder still hears loggedIn.
        // The later false and true reach only the recorder, and a true after a logout counts as
        // successful.
        session.setLoggedIn(true)
        session.setLoggedIn(false)
        session.setLoggedIn(true)

        assertEquals(listOf("loggedIn", "loggedOut", "successful"), recorder.events)
    }
}
