/*
 * Decides on each page event whether the login listeners should hide or show a web section, by
 * matching the URL against regexes taken from the configured login checks. A redirect to a
 * matching URL signals hide through onError. A loaded URL matching no pattern signals show through
 * onFinish, but only while the owning controller is ready. The handlers cast this object to
 * HidingController, so it must be one.
 */
package app.login.hiding;

import app.config.model.LoginCheck;
import app.webview.events.PageEventListener;
import app.webview.events.UrlEventHandler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import timber.log.Timber;

/**
 * Nasconde la sezione quando l'URL corrisponde a uno dei pattern configurati e la mostra negli
 * altri casi, se il controller e' pronto.
 */
public abstract class UrlHider extends UrlEventHandler {
    /**
     * Filled once in the constructor, in the same order as the checks. An empty list means no URL
     * is ever hidden and every loaded URL may be shown.
     */
    public final List<Regex> hiddenUrlPatterns = new ArrayList();

    public UrlHider(List<LoginCheck> list) {
        Intrinsics.checkNotNullParameter(list, "urlsToHide");
        for (LoginCheck loginCheck : list) {
            this.hiddenUrlPatterns.add(loginCheck.getPattern());
        }
    }

    @Override // app.webview.events.UrlEventHandler
    public void onUrlReady(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        Timber.d("Checking URL " + str + " for hiding");
        for (Regex pattern : this.hiddenUrlPatterns) {
            // Kotlin Regex.matches needs the whole URL to match, so a pattern must cover the full
            // address, not just a login path inside it.
            if (pattern.matches(str)) {
                // A matching loaded URL sends no signal here; hide is sent only from
                // onUrlRedirect.
                return;
            }
        }
        Timber.d("Checking result - show");
        HidingController hidingController = (HidingController) this;
        for (PageEventListener pageEventListener : hidingController.controller.listeners) {
            if (hidingController.controller.ready) {
                pageEventListener.onFinish();
            }
        }
    }

    @Override // app.webview.events.UrlEventHandler
    public void onUrlRedirect(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        Timber.d("Checking URL " + str + " for hiding");
        Iterator<Regex> it = this.hiddenUrlPatterns.iterator();
        while (true) {
            // No pattern matched the redirect, so nothing is sent, and showing waits for
            // onUrlReady.
            if (!it.hasNext()) {
                return;
            }
            if (it.next().matches(str)) {
                break;
            }
        }
        Timber.d("Checking result - hide");
        Iterator<PageEventListener> it2 = ((HidingController) this).controller.listeners.iterator();
        while (it2.hasNext()) {
            it2.next().onError();
        }
    }
}
