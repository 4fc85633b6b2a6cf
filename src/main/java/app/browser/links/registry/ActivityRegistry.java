/*
 * Static holder for the current main activity and its page load listener. Both fields stay null
 * until assigned and keep their values for the life of the process unless replaced.
 */
package app.browser.links.registry;

import androidx.appcompat.app.AppCompatActivity;

import app.webview.client.PageLoadListener;

/**
 * The current main activity and the listener that opens its in-app browsers. The activity sets
 * both when it is constructed, before anything reads them.
 */
public final class ActivityRegistry {
    public static AppCompatActivity activity;
    public static PageLoadListener pageLoadListener;

    /**
     * The private constructor means the class is used only through its static fields.
     */
    private ActivityRegistry() {
    }
}
