/*
 * Reads one string from ConfigManager for MainActivity's lazy holders: emailProvider reads
 * customerEmail, firstNameProvider customerFirstName and homeUrlProvider overridingHomeUrl, chosen
 * by index. The lookup happens when invoke runs, so wrapped in LazyKt.lazy it is done once per
 * holder and then cached.
 */
package com.mivario.pacsunv3;

import app.webview.config.ConfigManager;

import com.google.gson.JsonElement;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SessionValueProvider extends Lambda implements Function0 {
    public static final SessionValueProvider emailProvider = new SessionValueProvider(0);
    public static final SessionValueProvider firstNameProvider = new SessionValueProvider(1);
    public static final SessionValueProvider homeUrlProvider = new SessionValueProvider(2);
    /**
     * Selects the config key; any value other than 0, 1 or 2 makes invoke throw
     * NullPointerException.
     */
    public final int index;

    public SessionValueProvider(int index) {
        super(0);
        this.index = index;
    }

    @Override
    public String invoke() {
        switch (this.index) {
            case 0:
                ConfigManager companion = ConfigManager.instance;
                // A null ConfigManager.instance throws UninitializedPropertyAccessException. A key
                // missing from the config makes checkNotNull throw NullPointerException, so no
                // provider returns a value for an absent key, and a JSON null reaches getAsString,
                // which Gson rejects for JsonNull.
                if (companion != null) {
                    JsonElement findValue = companion.findValue("customerEmail");
                    // A null result also fails instanceof, so this check only maps null to null.
                    if (!(findValue instanceof JsonElement)) {
                        findValue = null;
                    }
                    JsonElement jsonElement = findValue;
                    Intrinsics.checkNotNull(jsonElement);
                    return jsonElement.getAsString();
                }
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            case 1:
                ConfigManager companion2 = ConfigManager.instance;
                if (companion2 != null) {
                    JsonElement findValue2 = companion2.findValue("customerFirstName");
                    if (!(findValue2 instanceof JsonElement)) {
                        findValue2 = null;
                    }
                    JsonElement jsonElement2 = findValue2;
                    Intrinsics.checkNotNull(jsonElement2);
                    return jsonElement2.getAsString();
                }
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            case 2:
                ConfigManager companion3 = ConfigManager.instance;
                if (companion3 != null) {
                    JsonElement findValue3 = companion3.findValue("overridingHomeUrl");
                    if (!(findValue3 instanceof JsonElement)) {
                        findValue3 = null;
                    }
                    JsonElement jsonElement3 = findValue3;
                    Intrinsics.checkNotNull(jsonElement3);
                    return jsonElement3.getAsString();
                }
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            default:
                throw null;
        }
    }
}
