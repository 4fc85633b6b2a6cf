/*
 * Keeps one mutable flag, pauseWebViewsWhileNotShown, in a single shared instance created with
 * false. The static get and Companion.get both return that instance, so a value set through the
 * setter is seen by every caller.
 */
package com.mivario.mobile.framework.experimental;

import androidx.annotation.Keep;

import kotlin.jvm.internal.DefaultConstructorMarker;

@Keep
public final class ExperimentalFlags {

    private boolean pauseWebViewsWhileNotShown;

    private ExperimentalFlags(boolean pauseWebViewsWhileNotShown) {
        this.pauseWebViewsWhileNotShown = pauseWebViewsWhileNotShown;
    }

    /**
     * Bit 1 of mask selects the default of false: (true, 1) yields false, while (true, 0) yields
     * true.
     */
    public ExperimentalFlags(boolean pauseWebViewsWhileNotShown, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : pauseWebViewsWhileNotShown);
    }

    public final boolean getPauseWebViewsWhileNotShown() {
        return pauseWebViewsWhileNotShown;
    }
    /**
     * Changes the shared instance, so the new value applies wherever get is used.
     */
    public final void setPauseWebViewsWhileNotShown(boolean pauseWebViewsWhileNotShown) {
        this.pauseWebViewsWhileNotShown = pauseWebViewsWhileNotShown;
    }

    @Keep
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ExperimentalFlags get() {
            return ExperimentalFlags.instance;
        }
    }

    private static final ExperimentalFlags instance = new ExperimentalFlags(false);
    public static final Companion Companion = new Companion(null);

    public static ExperimentalFlags get() {
        return Companion.get();
    }

}
