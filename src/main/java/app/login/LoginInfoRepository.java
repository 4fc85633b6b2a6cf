package app.login;

/**
 * Holds the saved credentials and the logged-in flag that SessionStateRepository writes to.
 */
public interface LoginInfoRepository {
    boolean isRemembered();

    boolean hasCredentials();

    String getUserId();

    String getToken();

    void saveCredentials(String username, String token);

    /**
     * Persists the credentials that saveCredentials has held since the login form was sent.
     */
    void markLoggedIn();

    void setLoggedIn(boolean isLoggedIn);
}
