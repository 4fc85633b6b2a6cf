/*
 * Binds the URL checks of UrlHider to a MultiStepLoginController, whose listeners and ready flag
 * UrlHider reads on each page event.
 */
package app.login.hiding;

import java.util.List;

public final class HidingController extends UrlHider {
    public final MultiStepLoginController controller;

    public HidingController(MultiStepLoginController multiStepLoginController, List list) {
        super(list);
        this.controller = multiStepLoginController;
    }
}
