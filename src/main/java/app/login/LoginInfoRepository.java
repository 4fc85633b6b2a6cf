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

    void clearCredentials();

    void setLoggedIn(boolean isLoggedIn);
}
