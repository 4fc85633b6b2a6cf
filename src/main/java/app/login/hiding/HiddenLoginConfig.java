/*
 * Holds the single URL that the hidden login section loads, as a value type whose equality, hash
 * and text form depend only on targetLoggedInUrl.
 */
package app.login.hiding;

import app.util.text.StringUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Configurazione del login nascosto: URL da raggiungere una volta autenticati.
 */
public final class HiddenLoginConfig {
    public final String targetLoggedInUrl;

    public HiddenLoginConfig(String str) {
        Intrinsics.checkNotNullParameter(str, "targetLoggedInUrl");
        this.targetLoggedInUrl = str;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof HiddenLoginConfig) && Intrinsics.areEqual(this.targetLoggedInUrl, ((HiddenLoginConfig) obj).targetLoggedInUrl);
        }
        return true;
    }

    /**
     * Equal configs give equal hashes because both use only the URL string.
     */
    public int hashCode() {
        String str = this.targetLoggedInUrl;
        if (str != null) {
            return str.hashCode();
        }
        return 0;
    }

    public String toString() {
        // The text label starts with HiddenMultiStepLoginConfig rather than this class name, so
        // search logs for that label.
        StringBuilder builder = StringUtils.startBuilder("HiddenMultiStepLoginConfig(targetLoggedInUrl=");
        return StringUtils.appendPair(builder, this.targetLoggedInUrl, ")");
    }
}
