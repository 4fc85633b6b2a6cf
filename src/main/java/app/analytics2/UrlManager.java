/*
 * Builds the SDK's server URLs from a protocol, an environment, a domain and an optional
 * redirection token. Protocol, environment and domain come from the main preferences file, falling
 * back to the constructor's defaults, while the token comes from its own preferences file.
 * buildUrl joins these parts, and each endpoint getter appends its path.
 */
package app.analytics2;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.text.StringUtils;

import java.net.URL;

public class UrlManager {

    public final Context context;
    public final String defaultEnvironment;
    public final String defaultProtocol;
    public final String defaultDomain;

    public final boolean useDotPrefix;

    public String environment;
    public String protocol;
    public String domain;

    public String redirectionToken;

    public UrlManager(Context context, String defaultProtocol, String defaultEnvironment, String defaultDomain, boolean useDotPrefix) {
        this.context = context;
        this.defaultProtocol = defaultProtocol;
        this.defaultEnvironment = defaultEnvironment;
        this.defaultDomain = defaultDomain;
        this.useDotPrefix = useDotPrefix;

        // The fields must be loaded before buildUrl runs; loadSettings can be called again to pick
        // up changed preferences.
        loadSettings();

        this.redirectionToken = context.getSharedPreferences("url_manager.preferences", Context.MODE_PRIVATE)
                .getString("com.dorbevex.prefs.key_redirection_token", null);

    }

    public void loadSettings() {
        this.protocol = getPreferences().getString("com.dorbevex.prefs.key_protocol", this.defaultProtocol);
        this.environment = getPreferences().getString("com.dorbevex.prefs.key_environment", this.defaultEnvironment);
        this.domain = getPreferences().getString("com.dorbevex.prefs.key_domain", this.defaultDomain);
    }

    public final URL toUrl(String urlString) {
        try {
            return new URL (urlString);
        } catch (Exception e) {
            // Malformed input is printed and turned into null, so every URL getter can return
            // null.
            e.printStackTrace();
        }

        return null;
    }

    public final URL buildUrl(String path) {
        // Until authentication has stored a redirection token, the domain is used without one.
        boolean dotted = useDotPrefix && this.redirectionToken != null;
        return toUrl(protocol + "://"
                + (dotted ? this.redirectionToken : "")
                + getEnvironmentSuffix()
                + (dotted ? getDomainPrefix() : domain)
                + path);
    }

    public final String getDomainPrefix() {
        return ((useDotPrefix ? "." : "")
                + (domain));
    }

    public final String getEnvironmentSuffix() {
        // An empty environment adds nothing; otherwise a hyphen is put in front, so dev becomes
        // -dev.
        if(this.environment.isEmpty()) return this.environment;

        return StringUtils.startBuilder("-").append(this.environment).toString();
    }

    public synchronized URL getHeapDumpUrl() {
        return buildUrl("/api/heapdump");
    }

    public synchronized URL getCustomAttributesUrl() {
        return buildUrl("/api/attributes");
    }

    public SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
    }
}
