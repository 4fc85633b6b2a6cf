/*
 * Filters URLs loaded by one section. Every URL is logged, and any URL containing Login-Logout
 * sets the activity's loginLogoutPending flag. On tab index 4, the configured overriding home URL
 * is replaced by the profile endpoint's urlValue before the view navigates. Only that swap returns
 * true; all other URLs return false.
 */
package com.mivario.pacsunv3;

import app.login.view.LoginView;
import app.webview.callback.UrlFilter;
import app.webview.config.ConfigManager;
import app.util.text.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.july.pacsun.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import timber.log.Timber;

import java.util.ArrayList;

public final class UrlOverrideHandler implements UrlFilter {
    public final int tabIndex;
    public final LoginView loginView;
    public final MainActivity activity;

    public UrlOverrideHandler(int tabIndex, LoginView loginView, MainActivity activity){
        this.tabIndex = tabIndex;
        this.loginView = loginView;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Timber.d(StringUtils.appendTriple(new StringBuilder(), MainActivity.TAG, " shouldOverrideUrl: ", url));
        // The Login-Logout match is case-sensitive, and such a URL still returns false unless the
        // swap below also applies.
        if (StringsKt.contains(url, "Login-Logout", false)) {
            activity.loginLogoutPending = true;
        }
        // On the profile tab, the home URL is swapped for the profile endpoint from the config.
        if (activity.getSections().size() > 1 && Intrinsics.areEqual(url, (String) activity.overridingHomeUrlLazy.getValue()) && tabIndex == 4) {
            // The size check runs first, so with one section or none the home-URL lazy is never
            // read. The endpoint key is the name at index 4 of tab_names, the same name analytics
            // uses for that tab.
            String pageTitle = activity.getResources().getStringArray(R.array.tab_names)[4];
            Intrinsics.checkNotNullExpressionValue(pageTitle, "resources.getStringArray\u2026           )[PROFILE_TAB]");
            Intrinsics.checkNotNullParameter(pageTitle, "urlKey");
            ConfigManager config = ConfigManager.instance;
            Object matchingEndpoint = null;
            if (config == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }
            JsonElement endpoints = config.findValue("endpoints");
            if (!(endpoints instanceof JsonElement)) {
                endpoints = null;
            }
            String urlValue;
            if (endpoints != null) {
                JsonArray endpointArray = endpoints.getAsJsonArray();
                // Each endpoints element must be a JSON object; getAsJsonObject throws
                // IllegalStateException otherwise, and nothing here catches it.
                ArrayList endpointObjects = new ArrayList(endpointArray.size());
                for (JsonElement element : endpointArray) {
                    Intrinsics.checkNotNullExpressionValue(element, "it");
                    endpointObjects.add(element.getAsJsonObject());
                }

                for (Object candidate : endpointObjects) {
                    JsonObject endpoint = (JsonObject) candidate;
                    JsonElement keyElement;
                    String endpointKey;
                    if (endpoint != null && (keyElement = endpoint.get("urlKey")) != null) {
                        endpointKey = keyElement.getAsString();
                    } else {
                        endpointKey = null;
                    }
                    // The comparison is exact and case-sensitive, and the first match wins.
                    // Example: with tab name Profile and endpoints [{urlKey: Home}, {urlKey:
                    // Profile, urlValue: /account}], the second object is picked and the target is
                    // /account.
                    if (StringsKt.equals(endpointKey, pageTitle, false)) {
                        matchingEndpoint = candidate;
                        break;
                    }
                }

                // A missing match, urlValue or endpoints array leaves urlValue empty, and
                // navigation still goes ahead with the empty string.
                JsonObject profileEndpoint = (JsonObject) matchingEndpoint;
                if (profileEndpoint != null) {
                    JsonElement valueElement = profileEndpoint.get("urlValue");
                    if (valueElement != null) {
                        urlValue = valueElement.getAsString();
                        if (urlValue == null) {
                            urlValue = "";
                        }
                    } else {
                        urlValue = "";
                    }
                } else {
                    urlValue = "";
                }
            } else {
                urlValue = "";
            }

            // Replacing the whole url with urlValue yields urlValue itself, so the home URL
            // becomes /account in the example above. Returning true reports the URL as handled.
            loginView.navigateTo(StringsKt.replace(url, url, urlValue, false));
            return true;
        }
        return false;
    }

}
