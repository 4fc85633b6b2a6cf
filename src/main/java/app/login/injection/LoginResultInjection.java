/*
 * Turns a repeatedly run script's string result into login state. Only Continuous triggers run it,
 * and the handler maps three known results onto the session state. Unrecognised results are
 * counted, and a Start trigger clears the count so each page load begins at zero.
 */
package app.login.injection;

import app.login.SessionState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;
import timber.log.Timber;

public final class LoginResultInjection implements JsInjection {

    public final String script;
    /**
     * Counts unrecognised results in a row since the last known result or Start trigger.
     */
    public int unknownResultCount = 0;

    public SessionState sessionStateRepository;

    public LoginResultInjection(@NotNull String script, @NotNull SessionState sessionStateRepository) {
        this.script = script;
        this.sessionStateRepository = sessionStateRepository;
    }

    @NotNull
    public final Function2<String, PageConsumer, Unit> resultHandler = (result, injectionHandler) -> {
        Timber.d("IsLoggedInInjection - result is " + result);
        // Strips double quotes, so a JSON-quoted "isLoggedIn" matches the bare case label.
        String cleanResult = StringsKt.replace(result, "\"", "", false);
        switch (cleanResult) {
            case "isLoggedIn":
                unknownResultCount = 0;
                this.sessionStateRepository.setLoggedIn(true);
                break;
            case "isNotLoggedIn":
                unknownResultCount = 0;
                this.sessionStateRepository.setLoggedIn(false);
                break;
            case "loginError":
                unknownResultCount = 0;
                this.sessionStateRepository.notifyLoginFailed();
                break;
            default:
                unknownResultCount++;
                break;
        }
        // The equality test fires once per run: the 150th unknown result in a row reports failure,
        // but the 151st and later do not until a known result or a Start trigger resets the count.
        if (unknownResultCount == 150) {
            // Too many unrecognised results in a row: report a failed login.
            this.sessionStateRepository.notifyLoginFailed();
        }
        return Unit.INSTANCE;
    };


    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
        if (type == Trigger.Start) {
            unknownResultCount = 0;
        }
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
        return script;
    }
}
