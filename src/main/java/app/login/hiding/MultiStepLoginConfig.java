/*
 * Value type pairing the login checks for pages to hide during a multi-step login with the URL to
 * open once logged in. Equality, hash and text form all use both fields.
 */
package app.login.hiding;

import app.config.model.LoginCheck;

import app.util.text.StringUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Configurazione del login a piu' passaggi: URL da nascondere e URL da raggiungere una volta
 * autenticati.
 */
public final class MultiStepLoginConfig {
    public final String targetLoggedInUrl;
    /**
     * UrlHider turns each entry into one regex through getPattern.
     */
    public final List<LoginCheck> urlsToHide;

    public MultiStepLoginConfig(List<LoginCheck> urlsToHide, String str) {
        Intrinsics.checkNotNullParameter(urlsToHide, "urlsToHide");
        Intrinsics.checkNotNullParameter(str, "targetLoggedInUrl");
        this.urlsToHide = urlsToHide;
        this.targetLoggedInUrl = str;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MultiStepLoginConfig) {
                MultiStepLoginConfig multiStepLoginConfig = (MultiStepLoginConfig) obj;
                // The lists are compared with List equality, so two configs match only when they
                // hold equal checks in the same order.
                if (Intrinsics.areEqual(this.urlsToHide, multiStepLoginConfig.urlsToHide) && Intrinsics.areEqual(this.targetLoggedInUrl, multiStepLoginConfig.targetLoggedInUrl)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        List<LoginCheck> list = this.urlsToHide;
        int targetHash = 0;
        // The list hash is scaled by 31 before the URL hash is added. For example, a list hash of
        // 2 and a URL hash of 5 give 2 * 31 + 5 = 67, while the swapped pair gives 5 * 31 + 2 =
        // 157.
        int hashCode = (list != null ? list.hashCode() : 0) * 31;
        String str = this.targetLoggedInUrl;
        if (str != null) {
            targetHash = str.hashCode();
        }
        return hashCode + targetHash;
    }

    public String toString() {
        StringBuilder builder = StringUtils.startBuilder("MultiStepLoginConfig(urlsToHide=");
        builder.append(this.urlsToHide);
        builder.append(", targetLoggedInUrl=");
        return StringUtils.appendPair(builder, this.targetLoggedInUrl, ")");
    }
}
