package app.analytics.log;

/**
 * The id is set under the manager's lock, then a new session starts so later logs carry it.
 */
public class SetSessionIdTask implements Runnable {

    public final SessionManager sessionManager;
    public final String sessionId;

    public SetSessionIdTask(final SessionManager sessionManager, final String sessionId) {
        this.sessionManager = sessionManager;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        synchronized (sessionManager) {
            sessionManager.sessionId = sessionId;
        }
        sessionManager.startNewSession();
    }
}
