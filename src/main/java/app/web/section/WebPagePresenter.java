/*
 * Presenter for one web section window, tied to a window id. At construction it registers the JS
 * interfaces and installs the Koin-resolved injection store and interceptor chain on the view's
 * web view. shouldOverrideUrl is the per-navigation hook: it notifies listeners, lets the URL
 * filters claim the URL, and otherwise routes external and intent schemes itself or sends policy
 * matches through loadUrl. loadUrl takes its action from the first matching link policy, or else
 * from whether the URL's host equals that of the view's startingUrl. It then loads in place, opens
 * the in-app browser or asks before leaving. Progress shown during routing is hidden at the end of
 * every path that returns normally and claims the URL.
 */
package app.web.section;

import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.browser.links.LinkUtilsKt;
import app.config.model.CustomExternalLinkPolitic;
import app.config.model.LinkAction;
import app.login.injection.InjectionStore;
import app.login.js.provider.StringSupplier;
import app.webview.callback.UrlFilter;
import app.webview.client.PageLoadListener;
import app.webview.events.UrlEventHandler;
import app.webview.state.InterceptorChain;
import app.webview.state.JsInterfaceRegistry;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import com.july.pacsun.R;

import kotlin.jvm.internal.Intrinsics;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;
import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Decides how a URL requested in a web section is handled: in place, externally, by intent,
 * through the in-app browser, or after a confirm dialog. view must be a WebSectionView,
 * because every call casts it.
 */
public final class WebPagePresenter implements KoinComponent {
  /**
   * Starts non-null so readers never need a null check.
   */
  public String lastLoadedUrl;
  public boolean loading;
  /**
   * Passed with a UrlNotifier to LinkUtilsKt.forEachSafe at the start of every shouldOverrideUrl
   * call. The presenter owns this mutable list.
   */
  public final List<UrlEventHandler> listeners;
  /**
   * Consulted before sectionUrlFilter. A null filter is skipped.
   */
  public UrlFilter urlFilter;
  public boolean shown;
  public boolean clearHistoryOnLoad;
  public UrlFilter sectionUrlFilter;
  public final WebPageConfig config;
  public final int windowId;
  public final View2 view;

  public interface View2 {

  }

  /**
   * The Koin lookups use the global Koin instance, so Koin must be started before a presenter is
   * built.
   */
  public WebPagePresenter(View2 view, int windowId, WebPageConfig config) {
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(config, "config");
    this.view = view;
    this.windowId = windowId;
    this.config = config;
    this.listeners = new ArrayList();
    this.lastLoadedUrl = "";
    // Every interface from the registry is added to the view before the injection store and
    // interceptors are set.
    Iterator it = ((JsInterfaceRegistry) KoinJavaComponent.get(JsInterfaceRegistry.class)).getJsInterfaces().iterator();
    while (it.hasNext()) {
      ((WebSectionView) this.view).addJsInterface((StringSupplier) it.next());
    }
    // Both lookups pass windowId as the definition parameter, so each presenter receives the
    // instances Koin binds to its window id.
    InjectionStore injection = (InjectionStore) KoinJavaComponent.get(InjectionStore.class, null, () -> DefinitionParametersKt.parametersOf(this.windowId));
    WebSectionView webSectionView = (WebSectionView) this.view;
    Objects.requireNonNull(webSectionView);
    Intrinsics.checkNotNullParameter(injection, "injectionsTome");
    webSectionView.webView.setInjectionTome(injection);
    InterceptorChain interceptors = (InterceptorChain) KoinJavaComponent.get(InterceptorChain.class, null, () -> DefinitionParametersKt.parametersOf(this.windowId));
    WebSectionView webSectionView2 = (WebSectionView) this.view;
    Objects.requireNonNull(webSectionView2);
    Intrinsics.checkNotNullParameter(interceptors, "interceptorTome");
    webSectionView2.webView.setInterceptors(interceptors);
  }

  /**
   * Returns true when the URL is claimed and false to let the web view load it itself. A URL is
   * claimed when a filter matches, when it has an external or intent scheme, or when a link policy
   * matches. For example, a URL that matches the first policy in externalLinks goes to loadUrl,
   * which applies that policy's action.
   */
  public final boolean shouldOverrideUrl(String url) {
    // Listeners hear about every URL, including ones a filter then claims.
    LinkUtilsKt.forEachSafe(this.listeners, new UrlNotifier(url));
    // If either filter matches, the URL is claimed, the link rules below are skipped, and only
    // progress is hidden.
    boolean handled = (this.urlFilter != null && this.urlFilter.shouldOverrideUrl(url)) || (this.sectionUrlFilter != null && this.sectionUrlFilter.shouldOverrideUrl(url));
    if (!handled) {
      // Progress is shown before routing. It is hidden again on every path that returns true.
      if (this.config.shouldShowTransitionLoader) {
        ((WebSectionView) this.view).showProgress();
      }
      // Read before the scheme checks but used only in the final branch.
      List<CustomExternalLinkPolitic> list = this.config.externalLinkPolitic.externalLinks;
      if (LinkUtilsKt.isExternalScheme(url)) {
        ((WebSectionView) this.view).openExternal(url);
      } else if (LinkUtilsKt.isIntentScheme(url)) {
        WebSectionView webSectionView = (WebSectionView) this.view;
        Objects.requireNonNull(webSectionView);
        Intrinsics.checkNotNullParameter(url, "url");
        // The intent URL is opened with the view's context and web view. Control then falls
        // through to hideProgress and returns true.
        LinkUtilsKt.openIntentScheme(webSectionView.context, webSectionView.webView, url);
      } else {
        CustomExternalLinkPolitic externalLinkPolicy = null;
        // The first matching policy wins, so list order sets priority. A match is routed through
        // loadUrl. With no match the method returns false and progress stays shown while the web
        // view loads.
        for (CustomExternalLinkPolitic obj : list) {
          if (obj.url.matches(url)) {
            externalLinkPolicy = obj;
            break;
          }
        }
        CustomExternalLinkPolitic externalLinkPolicyFound = externalLinkPolicy;
        if (externalLinkPolicyFound != null) {
          // loadUrl searches the policies again, applies the matched action and hides progress
          // itself. That is why this early return skips the shared hideProgress below.
          loadUrl(url);
          return true;
        }
        return false;
      }
    }
    ((WebSectionView) this.view).hideProgress();
    return true;
  }

  /**
   * Unlike shouldOverrideUrl, it neither notifies listeners nor consults the filters, and it does
   * not show progress. It does hide progress at the end unless an exception escapes.
   */
  public final void loadUrl(String url) {
    Intrinsics.checkNotNullParameter(url, "url");
    if (LinkUtilsKt.isExternalScheme(url)) {
      ((WebSectionView) this.view).openExternal(url);
    } else if (LinkUtilsKt.isIntentScheme(url)) {
      WebSectionView webSectionView = (WebSectionView) this.view;
      Objects.requireNonNull(webSectionView);
      Intrinsics.checkNotNullParameter(url, "url");
      LinkUtilsKt.openIntentScheme(webSectionView.context, webSectionView.webView, url);
    } else {
      CustomExternalLinkPolitic matchedExternalLink = null;
      for (CustomExternalLinkPolitic next : this.config.externalLinkPolitic.externalLinks) {
        if (next.url.matches(url)) {
          matchedExternalLink = next;
          break;
        }
      }
      // A matching policy's own action wins. A URL with no match, or a match whose action is null,
      // falls through to the host rule.
      LinkAction action = matchedExternalLink != null ? matchedExternalLink.politic : null;
      if (action == null) {
        try {
          if (!Intrinsics.areEqual(new URL(((WebSectionView) this.view).startingUrl).getHost(), new URL(url).getHost())) {
            action = this.config.externalLinkPolitic.otherHostAction;
          } else {
            action = this.config.externalLinkPolitic.sameHostAction;
          }
        } catch (MalformedURLException e) {
          // Rethrown unchecked, so hideProgress is skipped and any progress already shown stays
          // visible.
          throw sneakyThrow(e);
        }
      }
      // Dispatch is by ordinal, so reordering the LinkAction constants changes routing. 0 loads in
      // place, 1 and 2 open the URL in the in-app browser with the current user agent, and 3
      // asks before leaving. Other ordinals only hide progress.
      int ordinal = action.ordinal();
      if (ordinal == 0) {
        ((WebSectionView) this.view).loadUrl(url);
      } else if (ordinal == 1) {
        WebSectionView webSectionView = (WebSectionView) this.view;
        Objects.requireNonNull(webSectionView);
        Intrinsics.checkNotNullParameter(url, "url");
        // The ordinal 1 and ordinal 2 branches differ only in calling openBrowserDialog instead of
        // openBrowser.
        PageLoadListener pageLoadListener = webSectionView.browserLauncher;
        CustomizableWebView customizableWebView = webSectionView.newWindowView;
        WebView webView = webSectionView.webView;
        Intrinsics.checkNotNullExpressionValue(webView, "webView");
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "webView.settings");
        String userAgentString = settings.getUserAgentString();
        Intrinsics.checkNotNullExpressionValue(userAgentString, "webView.settings.userAgentString");
        pageLoadListener.openBrowserDialog(customizableWebView, url, userAgentString);
        // The pending new-window view is handed over once and then cleared, so a later launch
        // passes null unless the view sets it again.
        webSectionView.newWindowView = null;
      } else if (ordinal == 2) {
        WebSectionView webSectionView = (WebSectionView) this.view;
        Objects.requireNonNull(webSectionView);
        Intrinsics.checkNotNullParameter(url, "url");
        PageLoadListener pageLoadListener = webSectionView.browserLauncher;
        CustomizableWebView customizableWebView = webSectionView.newWindowView;
        WebView webView = webSectionView.webView;
        Intrinsics.checkNotNullExpressionValue(webView, "webView");
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "webView.settings");
        String userAgentString = settings.getUserAgentString();
        Intrinsics.checkNotNullExpressionValue(userAgentString, "webView.settings.userAgentString");
        pageLoadListener.openBrowser(customizableWebView, url, userAgentString);
        webSectionView.newWindowView = null;
      } else if (ordinal == 3) {
        WebSectionView webSectionView = (WebSectionView) this.view;
        Objects.requireNonNull(webSectionView);
        Intrinsics.checkNotNullParameter(url, "url");
        // show returns at once, so loadUrl hides progress without waiting for a choice. The
        // positive button opens the URL externally, and the negative button only dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(webSectionView.context);
        builder.setMessage(R.string.about_to_leave_to_browser);
        builder.setPositiveButton(R.string.open_in_browser, new OpenInBrowserClickListener(webSectionView, url));
        builder.setNegativeButton(R.string.stay_in_app, EmptyDialogClickListener.INSTANCE);
        builder.show();
      }
    }
    ((WebSectionView) this.view).hideProgress();
  }

  @Override public Koin getKoin() {
    // The same global Koin instance that the constructor's lookups use.
    return KoinJavaComponent.getKoin();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is erased, so the cast does nothing at run time and the original exception is thrown
    // unchanged. The RuntimeException return type exists only so that callers can write throw
    // sneakyThrow(e).
    throw (T) thrown;
  }
}
