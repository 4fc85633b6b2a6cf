/*
 * Builds one web-based screen section by inflating a layout that holds a web view,
 * pull-to-refresh, two side drawers, a progress overlay and four corner slots for a scan button,
 * and wiring them to a WebPagePresenter. The presenter keeps the loading state, the
 * history-clearing flag, the url filters and the list of url listeners. Every page event from the
 * web view is wrapped in an action object and fanned out to all registered listeners through
 * forEachSafe. A progress threshold hides the overlay and reports each distinct url as ready once.
 * Other code drives the section through the LoginView returned by getScreenData. setViewProvider
 * must run before getView, and show and hide flip the presenter's shown flag.
 */
package app.web.section

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.browser.links.forEachSafe
import app.browser.links.openUrl
import app.login.injection.DefaultScriptInjection
import app.login.injection.JsInjection
import app.login.injection.PageConsumer
import app.login.js.provider.StringSupplier
import app.login.view.LoginView
import app.navbar.buttons.NavBarButton
import app.navbar.NavBarContract
import app.navbar.NavBarListener
import app.screen.ScanScreen
import app.screen.ScreenMarker
import app.screen.ViewProvider
import app.screen.barcode.BarcodeJsInterface
import app.screen.barcode.BarcodeScanner
import app.screen.barcode.PassThroughBarcodeDelegate
import app.sidemenu.NavBarAdapter
import app.sidemenu.NavBarButtonItem
import app.webview.callback.ErrorHolder
import app.webview.callback.UrlFilter
import app.webview.callback.VoidAction
import app.webview.client.PageLoadListener
import app.webview.events.ActionCallback
import app.webview.events.UrlEventHandler
import app.webview.failure.FailureReason
import app.webview.handler.WebViewEventListener
import app.webview.listener.StringCallback
import com.mivario.mobile.framework.experimental.ExperimentalFlags
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.integration.android.IntentIntegrator
import com.july.pacsun.R
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * All views, listeners and styling are set up in the init block below. That block runs after the
 * property initializers declared above it, so browserLauncher and webSectionCallbacks already
 * exist when it starts.
 */
@SuppressLint("SetJavaScriptEnabled")
abstract class WebSectionView(
    @JvmField val context: AppCompatActivity,
    windowId: Int,
    private val navbar: NavBarContract,
    private val config: WebPageConfig,
    @JvmField var startingUrl: String
) : ScanScreen, WebPagePresenter.View2,
    NavBarListener, PageConsumer, KoinComponent {

    /**
     * Set by setViewProvider; its view is placed inside the progress overlay by getView.
     */
    private lateinit var sectionProgressDelegate: ViewProvider

    private var pageListener: VoidAction? = null
    /**
     * Both listeners are stored through the LoginView setters below, so callers reach them via
     * getScreenData.
     */
    var titleClickListener: ActionCallback? = null
    var navButtonListener: StringCallback? = null
    private var progressHelper: ErrorHolder = ErrorHolder()
    /**
     * Holds the web view handed over by the new-window callback in init, just before the presenter
     * loads that window's url.
     */
    @JvmField var newWindowView: CustomizableWebView? = null

    /**
     * Resolved during construction through getKoin(), so the Koin container must already exist.
     */
    @JvmField val browserLauncher: PageLoadListener = getKoin().get()

    /**
     * Routes Koin lookups for this component to the global container instead of a scoped one.
     */
    override fun getKoin(): Koin {
        return KoinJavaComponent.getKoin()
    }

    /**
     * This handle is exposed through getScreenData and also passed to each NavBarAdapter, so
     * drawer items act through it. Its methods read webView, controller and drawerLayout only when
     * called, so creating it before init assigns them is fine, provided no method runs before
     * construction ends.
     */
    private val webSectionCallbacks: LoginView =
        object : LoginView {

            // Default reload: back to the starting url, clearing the history once it has loaded
            private var pageReloadAction: () -> Unit = {
                if (controller.config.shouldShowTransitionLoader) {
                    showProgress()
                }
                loadUrl(startingUrl)
                controller.clearHistoryOnLoad = true
            }

            // Re-requests the page now showing, unlike pageReloadAction, which goes back to
            // startingUrl.
            private val reloadWebView: () -> Unit = {
                webView.reload()
            }

            // Called by isVisible when either drawer is open, so one back press dismisses both
            // sides.
            override fun closeDrawers() {
                drawerLayout.closeDrawer(Gravity.LEFT)
                drawerLayout.closeDrawer(Gravity.RIGHT)
            }

            // Runs whatever setReloadAction last installed, or the default reload to startingUrl.
            override fun reset() {
                pageReloadAction()
            }

            override fun reload() {
                reloadWebView()
            }

            override fun addJsInterface(jsInterface: StringSupplier) {
                this@WebSectionView.addJsInterface(jsInterface)
            }

            override fun runScript(script: DefaultScriptInjection) {
                inject(script)
            }

            // When animated, scrollY is tweened from its current value to 0 over 400 ms; otherwise
            // it jumps there at once.
            override fun scrollToTop(animated: Boolean) {
                val root = webView
                if (animated) {
                    val anim = ObjectAnimator.ofInt(root, "scrollY", 0)
                    anim.duration = 400
                    anim.start()
                } else {
                    root.scrollY = 0
                }
            }

            // Uses the same gate as links tapped in the page. The presenter gets first say, and
            // the url loads only when shouldOverrideUrl returns false.
            override fun navigateTo(url: String) {
                if (!controller.shouldOverrideUrl(url)) loadUrl(url)
            }

            override fun setNavButtonListener(delegate: StringCallback) {
                navButtonListener = delegate
            }

            override fun setTitleClickListener(listener: ActionCallback) {
                titleClickListener = listener
            }

            override fun setPageListener(listener: VoidAction) {
                pageListener = listener
            }

            // Every page event in init is fanned out to the entries of this list.
            override fun addUrlListener(listener: UrlEventHandler) {
                controller.listeners.add(listener)
            }

            // Replaces only what reset runs; pull-to-refresh and reloadStartingUrl keep their own
            // fixed behaviour.
            override fun setReloadAction(delegate: () -> Unit) {
                pageReloadAction = delegate
            }

            override fun setUrlFilter(delegate: UrlFilter) {
                controller.urlFilter = delegate
            }

            // A null argument restores the pass-through delegate, so onActivityResult never sees a
            // null delegate.
            override fun setBarcodeDelegate(delegate: BarcodeDelegate?) {
                barcodeHandler.delegate = delegate ?: PassThroughBarcodeDelegate.INSTANCE
            }

            // Unlike reset, history clearing is optional here. Setting the flag after loadUrl
            // still works because the flag is read later, in onPageFinished.
            override fun reloadStartingUrl(clearHistory: Boolean) {
                if (controller.config.shouldShowTransitionLoader) {
                    showProgress()
                }
                loadUrl(startingUrl)
                if (clearHistory) {
                    controller.clearHistoryOnLoad = true
                }
            }

            override fun removeUrlListener(listener: UrlEventHandler) {
                controller.listeners.remove(listener)
            }

        }

    @JvmField val webView: CustomizableWebView

    val rootView: ViewGroup

    private val drawerLayout: DrawerLayout

    private val leftDrawerView: ListView

    private val rightDrawerView: ListView

    private val swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Built in init with this section as its view. It holds shown, loading, clearHistoryOnLoad,
     * lastLoadedUrl, the url filters and the listener list.
     */
    val controller: WebPagePresenter

    private val progressContainer: ViewGroup

    /**
     * Holds the pending url pattern and the value delegate used by onActivityResult.
     */
    @JvmField val barcodeHandler: BarcodeScanner

    init {

        // Inflated without a parent, so rootView stays detached until the caller attaches the view
        // returned by getView.
        rootView = LinearLayout.inflate(context, R.layout.web_section, null) as ViewGroup
        webView = rootView.findViewById(R.id.webView)
        drawerLayout = rootView.findViewById(R.id.drawer_layout)
        leftDrawerView = rootView.findViewById(R.id.nav_view_left)
        rightDrawerView = rootView.findViewById(R.id.nav_view_right)
        swipeRefreshLayout = rootView.findViewById(R.id.pull_to_refresh)
        progressContainer = rootView.findViewById(R.id.web_progress_container)
        val overlayContainer = rootView.findViewById<ViewGroup>(R.id.section_overlay_container)

        controller = WebPagePresenter(this, windowId, config)
        barcodeHandler = BarcodeScanner(context)
        // Registers this section for navbar events; the navbar's own view is only created later,
        // in getView.
        navbar.setListener(this)

        webView.setCustomPageStateListener(object : WebViewEventListener {
            // Marks the presenter as loading, tells listeners the url is opening and stops any
            // pull-to-refresh spinner.
            override fun onPageStarted(url: String) {
                Timber.d("Starting url $url")
                controller.loading = true
                controller.listeners.forEachSafe(OpenUrlAction(url))
                swipeRefreshLayout.isRefreshing = false
            }

            override fun onPageFinished(url: String) {
                Timber.d("Finishing url $url")
                // Clearing history at finish, not at start, drops the entries behind the newly
                // loaded page. For example, after pull-to-refresh reloads startingUrl, back no
                // longer returns to earlier pages.
                if (controller.clearHistoryOnLoad) {
                    webView.clearHistory()
                }
                controller.clearHistoryOnLoad = false
                controller.listeners.forEachSafe(HandleUrlAction(url))
                controller.loading = false
            }

            override fun onProgressChanged(url: String, newProgress: Int) {
                // Progress reports that arrive while the web view has no url are dropped entirely,
                // and listeners are not told about them.
                val currentUrl = webView.url ?: return
                controller.listeners.forEachSafe(PageErrorAction(currentUrl, newProgress))
                // Listeners get every progress step. The overlay is hidden and onUrlReady fires
                // only once progress reaches maxPercentageTransitionLoaderShown.
                if (controller.config.maxPercentageTransitionLoaderShown > newProgress) return
                // With a threshold of 80, a report of 50 returned above. Reports of 80 and 100
                // both get here, so the overlay is hidden again on each step at or above the
                // threshold.
                if (controller.config.shouldShowTransitionLoader) {
                    hideProgress()
                }
                // lastLoadedUrl makes onUrlReady fire once per distinct url, even though progress
                // keeps arriving above the threshold.
                if (controller.lastLoadedUrl != currentUrl) {
                    controller.listeners.forEachSafe(LoadUrlAction(currentUrl))
                    // lastLoadedUrl is never reset on page start. Reloading the url that was ready
                    // last therefore does not fire LoadUrlAction again.
                    controller.lastLoadedUrl = currentUrl
                }
            }

            // These four callbacks only wrap and forward their arguments. The SslErrorHandler and
            // HttpAuthHandler are passed through, so resolving those requests is left to the
            // listeners.
            override fun onReceivedError(error: FailureReason) {
                controller.listeners.forEachSafe(InjectionAction(error))
            }

            override fun onReceivedSslError(error: SslError, handler: SslErrorHandler) {
                controller.listeners.forEachSafe(SslErrorAction(error, handler))
            }

            override fun onReceivedHttpError(errorResponse: WebResourceResponse) {
                controller.listeners.forEachSafe(ErrorResponseAction(errorResponse))
            }

            override fun onReceivedHttpAuthRequest(handler: HttpAuthHandler, host: String?, realm: String?) {
                controller.listeners.forEachSafe(HttpAuthAction(handler, host, realm))
            }

        })

        // Returning true keeps the web view from loading the request itself.
        webView.setCustomShouldOverrideUrl { request ->
            controller.shouldOverrideUrl(request.url.toString())
        }

        // Keeps the web view supplied for the new window and loads the requested url through the
        // presenter.
        webView.setCustomNewWindowListener { url, initialWebView ->
            newWindowView = initialWebView
            controller.loadUrl(url)
        }

        webView.setUserAgentSuffix(config.userAgentSuffix)
        webView.setAllowPullToRefresh(config.allowPullToRefresh)
        // With zooming prevented, zoom support is turned off and the page is zoomed out once.
        // Otherwise pinch zoom is allowed with the on-screen zoom buttons hidden.
        if (config.shouldPreventZooming) {
            webView.settings.setSupportZoom(false)
            webView.zoomOut()
        } else {
            webView.settings.setSupportZoom(true)
            webView.settings.setBuiltInZoomControls(true)
            webView.settings.setDisplayZoomControls(false)
        }

        if (config.shouldPreventScrollingWhileLoading) {
            // Swallows taps so they don't reach the page below the progress overlay
            progressContainer.setOnClickListener { }
        }

        // Behaves like the default reset: shows the overlay if configured, loads startingUrl and
        // clears history once it finishes.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (controller.config.shouldShowTransitionLoader) {
                    showProgress()
                }
                loadUrl(startingUrl)
                controller.clearHistoryOnLoad = true
            }
        })

        // Both drawers stay locked closed until setDrawerItems supplies a non-empty list for that
        // side.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawerView)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawerView)

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
        // malformed style colour makes construction fail.
        leftDrawerView.divider = ColorDrawable(Color.parseColor(config.configStyle.dividerColor))
        // Divider height is in pixels, giving a one-pixel line between drawer rows.
        leftDrawerView.dividerHeight = 1

        rightDrawerView.divider = ColorDrawable(Color.parseColor(config.configStyle.dividerColor))
        rightDrawerView.dividerHeight = 1

        leftDrawerView.setBackgroundColor(Color.parseColor(config.configStyle.backgroundColor))
        rightDrawerView.setBackgroundColor(Color.parseColor(config.configStyle.backgroundColor))
    }

    /**
     * The web view is resumed only when the experimental flag is on, which mirrors the pause in
     * hide.
     */
    override fun show() {
        controller.shown = true
        if (ExperimentalFlags.get().pauseWebViewsWhileNotShown) {
            webView.onResume()
            webView.resumeTimers()
        }
    }

    /**
     * Loads startingUrl without setting clearHistoryOnLoad, so the back history is kept, unlike
     * pull-to-refresh.
     */
    override fun refresh() {
        if (controller.config.shouldShowTransitionLoader) {
            showProgress()
        }
        loadUrl(startingUrl)
    }

    override fun getView(): View {
        val webView = rootView.findViewById<ViewGroup>(R.id.navbar_container)

        // The navbar builds its view against the same container it is added to. Each call to
        // getView adds another navbar view, scan button and JS interface.
        webView.addView(navbar.createView(rootView.findViewById(R.id.navbar_container)))

        // The scan button is created only when the config has a barcode pattern; its click
        // listener gets that pattern object.
        config.barcodeScannerButtonPattern?.let { barcode ->
            val fab = FloatingActionButton(context)
            fab.setImageResource(R.drawable.barcode)
            fab.backgroundTintList = context.resources.getColorStateList(R.color.fab_bg)
            fab.setOnClickListener(BarcodeClickListener(this, barcode))

            // Position ordinals 0 to 3 map to top-left, top-right, bottom-left and bottom-right.
            // Any other ordinal throws.
            val container: ViewGroup = when (barcode.position.ordinal) {
                0 -> rootView.findViewById(R.id.feature_container_top_left)
                1 -> rootView.findViewById(R.id.feature_container_top_right)
                2 -> rootView.findViewById(R.id.feature_container_bottom_left)
                3 -> rootView.findViewById(R.id.feature_container_bottom_right)
                else -> throw NoWhenBranchMatchedException()
            }
            container.addView(fab)
        }
        // Exposes barcodeHandler to page scripts, so a page can start a scan; per addJsInterface,
        // this applies from the next page load.
        addJsInterface(BarcodeJsInterface(barcodeHandler))
        // sectionProgressDelegate is lateinit, so setViewProvider must be called before
        // getView or this throws.
        progressContainer.addView(sectionProgressDelegate.view)

        return rootView
    }

    override fun hide() {
        controller.shown = false
        if (ExperimentalFlags.get().pauseWebViewsWhileNotShown) {
            webView.onPause()
            webView.pauseTimers()
        }
    }

    /**
     * Works as a back-press handler, returning true when the press was consumed. The navbar goes
     * first, then any open drawer, then web history. Going back is skipped while a history clear
     * is pending, because that history is about to be dropped.
     */
    override fun isVisible(): Boolean {
        if (navbar.onBackPressed()) return true

        val leftOpen = drawerLayout.isDrawerOpen(Gravity.LEFT)
        val rightOpen = drawerLayout.isDrawerOpen(Gravity.RIGHT)

        if (leftOpen || rightOpen) {
            webSectionCallbacks.closeDrawers()
            return true
        }

        return if (!controller.clearHistoryOnLoad && webView.canGoBack()) {
            if (controller.config.shouldShowTransitionLoader) {
                showProgress()
            }
            webView.goBack()
            true
        } else {
            false
        }
    }

    /**
     * The script result reaches the injection's resultHandler through evaluateScript, together
     * with this section.
     */
    override fun inject(injection: JsInjection) {
        val javaScript = injection.script
        evaluateScript(javaScript, injection.resultHandler)
    }

    /**
     * Matches when the url equals startingUrl exactly or when any entry in handlesUrls matches it.
     */
    override fun isPatternSupported(url: String): Boolean =
        url == startingUrl || controller.config.handlesUrls.any { it.matches(url) }

    /**
     * Results are read only while a scan pattern is pending. IntentIntegrator.parseActivityResult
     * returns null for request codes that are not its own, so unrelated results fall through to
     * false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val scanner = barcodeHandler
        var url: String? = null
        if (scanner.pattern.isNotEmpty()) {
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

            if (result != null && result.contents != null) {
                Timber.d("Scanned: ${result.contents}")

                // When the delegate takes over processing, the pattern is left in place and the
                // method returns false.
                if (!scanner.delegate.shouldOverrideValueProcessing(result.contents, result.formatName)) {
                    val template = scanner.pattern
                    // The delegate may transform the scanned value before it is percent-encoded.
                    // For example, a scan of "12 34" with pattern "find?code=%@" becomes
                    // "find?code=12%2034".
                    val encoded = Uri.encode(scanner.delegate.onValue(result.contents, result.formatName))
                    // "%@" in the pending url is the placeholder for the scanned value
                    url = template.replace("%@", encoded)
                    // Clearing the pattern makes later activity results be ignored until a new
                    // scan sets one.
                    scanner.pattern = ""
                }
            }
        }

        // Returns true once a url was built, even when the presenter takes the url over instead of
        // loading it.
        if (url != null) {
            if (!controller.shouldOverrideUrl(url)) loadUrl(url)
            return true
        }
        return false
    }

    override fun dispose() {
        // Only a section that is shown or still loading refreshes the navbar and rechecks the web
        // view's current url.
        if (controller.shown || controller.loading) {
            navbar.refresh()
            webView.checkCurrentUrl()
        }
    }

    /**
     * The interface is both recorded in jsInterfaces and exposed to page scripts under
     * get(). Scripts see it from the next page load onwards.
     */
    fun addJsInterface(jsInterface: StringSupplier) {
        val root = webView
        root.jsInterfaces.add(jsInterface)
        root.addJavascriptInterface(jsInterface, jsInterface.get())
    }


    /**
     * Both toggles only change visibility; the overlay's content comes from
     * sectionProgressDelegate.
     */
    fun showProgress() {
        progressContainer.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressContainer.visibility = View.GONE
    }

    override fun setViewProvider(delegate: ViewProvider) {
        sectionProgressDelegate = delegate
    }

    /**
     * Stops the current load only; history, listeners and the presenter state stay as they are.
     */
    fun clear() {
        webView.stopLoading()
    }

    override fun setSectionUrlFilter(filter: UrlFilter) {
        controller.sectionUrlFilter = filter
    }

    override fun setLocationDelegate(delegate: ScreenMarker) {
        webView.setLocationDelegate(delegate)
    }

    override fun getScreenData(): LoginView =
        webSectionCallbacks

    fun setDrawerItems(side: NavBarButton.Side, items: List<NavBarButtonItem>) {
        // Side ordinal 0 is the left drawer and 1 the right; any other ordinal throws.
        val view: ListView = when (side.ordinal) {
            0 -> leftDrawerView
            1 -> rightDrawerView
            else -> throw NoWhenBranchMatchedException()
        }

        // An empty list locks that drawer closed, and any items unlock it. Each call replaces the
        // adapter.
        drawerLayout.setDrawerLockMode(
            if (items.isEmpty()) DrawerLayout.LOCK_MODE_LOCKED_CLOSED
            else DrawerLayout.LOCK_MODE_UNLOCKED, view
        )
        view.adapter = NavBarAdapter(context, webSectionCallbacks, items, config.configStyle)
    }

    /**
     * The handler receives the script's result string together with this section as a
     * PageConsumer, so it can inject further scripts.
     */
    fun evaluateScript(script: String, resultHandler: (String, PageConsumer) -> Unit) {
        webView.evaluateJavascript(script) {
            resultHandler(it, this)
        }
    }

    /**
     * Hands the url to the activity's openUrl extension instead of loading it in the web view.
     */
    fun openExternal(url: String) {
        context.openUrl(url)
    }

    /**
     * Loads directly without asking shouldOverrideUrl; navigateTo and onActivityResult check the
     * presenter before calling this.
     */
    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

}
