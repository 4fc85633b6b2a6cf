package app.login.hiding;

import i.r.c.h_2;

/**
 * Configurazione del login nascosto: URL da raggiungere una volta autenticati.
 */
public final class HiddenLoginConfig {
    public final String targetLoggedInUrl;

    public HiddenLoginConfig(String str) {
        h_2.e(str, "targetLoggedInUrl");
        this.targetLoggedInUrl = str;
    }

    /**
     * Two configs are equal when their target URLs are equal, which matches hashCode.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof HiddenLoginConfig) && h_2.a(this.targetLoggedInUrl, ((HiddenLoginConfig) obj).targetLoggedInUrl);
        }
        return true;
    }

    public int hashCode() {
        String str = this.targetLoggedInUrl;
        if (str != null) {
            return str.hashCode();
        }
        return 0;
    }

    public String toString() {
        // Yields text such as HiddenMultiStepLoginConfig(targetLoggedInUrl=<url>).
        StringBuilder builder = b.b.a.a.a.c("HiddenMultiStepLoginConfig(targetLoggedInUrl=");
        return b.b.a.a.a.o(builder, this.targetLoggedInUrl, ")");
    }
}
