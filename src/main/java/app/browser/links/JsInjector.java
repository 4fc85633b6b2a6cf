/*
 * Runs the JavaScript injections that match a URL and trigger in the attached WebView. Injections
 * with their own result handler run one by one; the rest are joined into one script whose snippets
 * are each guarded by try/catch, so a failing snippet logs its index and the others still run.
 * Nothing is evaluated until the browser field is assigned.
 */
package app.browser.links;

import app.login.injection.InjectionStore;
import app.login.injection.JsInjection;
import app.login.injection.PageConsumer;
import app.webview.chrome.ValueCallbackAdapter;
import app.webview.handler.WebViewOwner;
import app.webview.handler.WebViewController.WebViewView;

import com.mivario.mobile.framework.js.injections.JsInjectionKt;
import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class JsInjector {
    /**
     * Null until assigned from outside; while it is null, evaluateInjections builds the list but
     * evaluates nothing.
     */
    public WebViewOwner browser;
    public final InjectionStore injections;

    public JsInjector(InjectionStore injectionStore) {
        Intrinsics.checkNotNullParameter(injectionStore, "injections");
        this.injections = injectionStore;
    }

    public final void evaluateInjections(String url, JsInjection.Trigger trigger) {
        // The holder is passed to ScriptInjection, which reads its text when the script is
        // requested.
        Ref.ObjectRef<String> combined = new Ref.ObjectRef<>();
        combined.element = "";
        ArrayList arrayList = new ArrayList();
        for (JsInjection jsInjection : this.injections.getMatching(url, trigger)) {
            if (!Intrinsics.areEqual(jsInjection.getResultHandler(), JsInjectionKt.getEmptyResultHandler())) {
                arrayList.add(jsInjection);
            } else {
                // Scripts without a result handler are merged into one script, each guarded by try/catch
                StringBuilder append = new StringBuilder((String) combined.element).append("try{");
                append.append(jsInjection.getScript()).append("}catch(e){ console.log('Error in script ");
                // The logged number is the injection's position in getAll(), not in the matching
                // subset: the third stored script logs 'Error in script 2', and one missing from
                // getAll() logs -1.
                append.append(this.injections.getAll().indexOf(jsInjection)).append("'); console.log(e); }");
                combined.element = append.toString();
            }
        }
        // An empty string means no handler-less script matched, so no combined injection is added.
        if (((String) combined.element).length() > 0) {
            arrayList.add(new ScriptInjection(combined));
        }
        WebViewOwner webViewOwner = this.browser;
        if (webViewOwner != null) {
            Intrinsics.checkNotNullParameter(arrayList, "injections");
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                JsInjection jsInjection = (JsInjection) it.next();
                WebViewView webViewView = webViewOwner.controller.view;
                String script = jsInjection.getScript();
                Function2<String, PageConsumer, Unit> resultHandler = jsInjection.getResultHandler();
                // Throws ClassCastException if the controller's view is not a ScriptInjection.
                CustomizableWebView.ScriptInjection scriptHost = (CustomizableWebView.ScriptInjection) webViewView;
                Objects.requireNonNull(scriptHost);
                Intrinsics.checkNotNullParameter(script, "script");
                Intrinsics.checkNotNullParameter(resultHandler, "resultHandler");
                // Calls are issued in list order, handled injections first and the combined script
                // last; the adapter passes each result to that injection's handler.
                scriptHost.webView.evaluateJavascript(script, new ValueCallbackAdapter(scriptHost, resultHandler));
            }
        }
    }
}
