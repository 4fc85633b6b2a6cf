package app.login.view;

import app.login.injection.DefaultScriptInjection;
import app.login.js.provider.StringSupplier;
import app.webview.callback.UrlFilter;
import app.webview.callback.VoidAction;
import app.webview.events.ActionCallback;
import app.webview.events.UrlEventHandler;
import app.webview.listener.StringCallback;

import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Calls on a web section's screen, whichever section it is. It receives its callbacks and
 * injections through setters rather than the constructor.
 */
public interface LoginView {

    void closeDrawers();

    void reload();

    void reset();

    void scrollToTop(boolean animated);

    void setBarcodeDelegate(BarcodeDelegate barcodeDelegate);

    /**
     * Loads the url in this section, unless the section's url rules take it over.
     *
     * @param url the url to open.
     */
    void navigateTo(String url);

    /**
     * Loads the section's starting url again.
     *
     * @param clearHistory whether the history is cleared once the page has loaded.
     */
    void reloadStartingUrl(boolean clearHistory);

    /**
     * Sets the callback to invoke with the tag of a clicked nav bar button.
     *
     * @param navButtonListener the callback to call.
     */
    void setNavButtonListener(final StringCallback navButtonListener);

    /**
     * Adds a JavaScript interface to the section's web view, under the name it supplies.
     *
     * @param jsInterface the interface to add.
     */
    void addJsInterface(final StringSupplier jsInterface);

    void setUrlFilter(final UrlFilter urlFilter);

    void removeUrlListener(final UrlEventHandler listener);

    /**
     * The provider takes no arguments and returns Unit, so it can only act through side effects.
     */
    void setReloadAction(Function0<Unit> reloadAction);

    /**
     * Takes DefaultScriptInjection, so the injection reports that it should run only after its
     * first result has been forwarded.
     */
    void runScript(DefaultScriptInjection scriptInjection);

    void setTitleClickListener(final ActionCallback titleClickListener);

    void addUrlListener(final UrlEventHandler listener);

    void setPageListener(final VoidAction pageListener);

}
