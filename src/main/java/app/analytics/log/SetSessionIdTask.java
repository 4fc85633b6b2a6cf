/*
 * Sets the session manager's user id under its lock, then starts a new session, so its start log
 * and later logs carry that id.
 */
package app.analytics.log;

public class SetSessionIdTask implements Runnable {

    public final SessionManager sessionManager;
    public final String userId;

    public SetSessionIdTask(final SessionManager sessionManager, final String userId) {
        this.sessionManager = sessionManager;
        this.userId = userId;
    }

    @Override
    public void run() {
        synchronized (sessionManager) {
            sessionManager.userId = userId;
        }
        sessionManager.startNewSession();
    }
}
