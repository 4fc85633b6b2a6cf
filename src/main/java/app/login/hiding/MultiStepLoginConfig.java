package app.login.hiding;

import app.config.model.LoginCheck;

import i.r.c.h_2;

import java.util.List;

/**
 * Configurazione del login a piu' passaggi: URL da nascondere e URL da raggiungere una volta
 * autenticati.
 */
public final class MultiStepLoginConfig {
    public final String targetLoggedInUrl;
    public final List<LoginCheck> urlsToHide;

    public MultiStepLoginConfig(List<LoginCheck> urlsToHide, String str) {
        h_2.e(urlsToHide, "urlsToHide");
        h_2.e(str, "targetLoggedInUrl");
        this.urlsToHide = urlsToHide;
        this.targetLoggedInUrl = str;
    }

    /**
     * Equal only when both the hidden URL list and the target URL are equal.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MultiStepLoginConfig) {
                MultiStepLoginConfig multiStepLoginConfig = (MultiStepLoginConfig) obj;
                if (h_2.a(this.urlsToHide, multiStepLoginConfig.urlsToHide) && h_2.a(this.targetLoggedInUrl, multiStepLoginConfig.targetLoggedInUrl)) {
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
        // Example: an empty list (hash 1) and target "a" (hash 97) give 31 * 1 + 97 = 128.
        int hashCode = (list != null ? list.hashCode() : 0) * 31;
        String str = this.targetLoggedInUrl;
        if (str != null) {
            targetHash = str.hashCode();
        }
        return hashCode + targetHash;
    }

    public String toString() {
        StringBuilder builder = b.b.a.a.a.c("MultiStepLoginConfig(urlsToHide=");
        builder.append(this.urlsToHide);
        builder.append(", targetLoggedInUrl=");
        return b.b.a.a.a.o(builder, this.targetLoggedInUrl, ")");
    }
}
