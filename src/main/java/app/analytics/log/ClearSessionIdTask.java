/*
 * Clears the session manager's user id under its lock, then starts a new session, whose start log
 * therefore carries no user.
 */
package app.analytics.log;

public class ClearSessionIdTask implements Runnable {

    public final SessionManager sessionManager;

    public ClearSessionIdTask(final SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        synchronized (sessionManager) {
            sessionManager.userId = null;
        }
        sessionManager.startNewSession();
    }
}
