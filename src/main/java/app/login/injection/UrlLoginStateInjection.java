/*
 * Reads the page URL on every Continuous trigger and sets the session's login state when the URL
 * fits one of two patterns; a URL that fits neither leaves the state unchanged.
 */
package app.login.injection;

import app.login.SessionState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;

public final class UrlLoginStateInjection implements JsInjection {

    public SessionState sessionStateRepository;
    public Regex loggedInUrl;
    public Regex loggedOutUrl;

    public UrlLoginStateInjection(@NotNull Regex loggedInUrl,
                                  @NotNull Regex loggedOutUrl,
                                  @NotNull SessionState sessionStateRepository) {
        this.loggedInUrl = loggedInUrl;
        this.loggedOutUrl = loggedOutUrl;
        this.sessionStateRepository = sessionStateRepository;
    }

    @NotNull
    public final Function2<String, PageConsumer, Unit> resultHandler = (result, injectHandler) -> {
        // Quotes are stripped so a JSON-quoted href is compared as the bare URL, which each
        // pattern must match in full.
        String cleanResult = StringsKt.replace(result, "\"", "", false);
        if (this.loggedInUrl.matches(cleanResult)) {
            this.sessionStateRepository.setLoggedIn(true);
        }
        // Checked after the logged-in pattern, so a URL that fits both ends with the state set to
        // false.
        if (this.loggedOutUrl.matches(cleanResult)) {
            this.sessionStateRepository.setLoggedIn(false);
        }
        return Unit.INSTANCE;
    };

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
        return type == Trigger.Continuous;
    }

    @NotNull
    @Override
    public Function2<String, PageConsumer, Unit> getResultHandler() {
        return resultHandler;
    }

    @NotNull
    @Override
    public String getScript() {
        // Evaluates to the current page URL, which becomes the handler's input.
        return "window.location.href";
    }
}
