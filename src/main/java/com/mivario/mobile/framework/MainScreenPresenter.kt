/*
 * Drives the main screen of a web-view app from a config. initialize registers ConfigCallback with
 * the config loader and asks for a config. Each config delivered clears every registry and refills
 * it, then builds and shows a login section. The first onStart of the login page takes that
 * section down and builds the tab sections, wires their listeners and selects the home tab. The
 * state shared across these steps is config, sections, currentTab, loginPending and the set of
 * sections already loaded. onConfigChanged must set config before the login page starts, because
 * onStart reads that property.
 */
package com.mivario.mobile.framework

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.annotation.Keep
import app.host.main.SectionProgressProvider
import app.host.main.SectionResetListener
import app.host.main.PresenterRef
import app.webview.listener.ScrollListener
import app.webview.listener.VoidCallback
import app.webview.callback.DownloadListener2
import app.webview.intercept.ResponseInterceptor
import app.login.js.provider.StringSupplier
import app.login.injection.InjectionFactory
import app.login.injection.InjectionRegistry
import app.login.injection.JsInjection
import app.webview.events.PageEventListener
import app.webview.events.UrlEventHandler
import com.google.gson.JsonObject
import com.mivario.mobile.framework.biometrics.BiometricsListener
import app.biometrics.SyncScheduler
import app.config.model.AppConfig
import app.config.model.ForceLoginConfig
import app.config.model.PersistentLoginConfig
import app.config.model.SectionType
import com.mivario.mobile.framework.css.CssInjector
import com.mivario.mobile.framework.data.login.LoginEventListener
import app.js.injection.JsInterfaceProvider
import app.screen.ContentScreen
import app.screen.ViewProvider
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.section.factory.SectionFactory
import app.login.view2.IconScreen
import app.tabbar.TabBarView
import app.webview.state.CartRepository
import app.webview.state.ConfigListener
import app.webview.state.ConnectivityMonitor
import app.webview.state.InterceptorRegistry
import app.webview.state.JsInterfaceRegistry
import app.webview.state.WebChromeCallbacks
import app.webview.state.WebViewBridge
import app.login.LoginInfoRepository
import app.login.SessionState
import app.browser.links.CartController
import app.browser.links.CartControllerListener
import app.browser.links.DownloadHost
import app.browser.links.ErrorListener
import app.browser.links.FileChooserHost
import app.browser.links.FirstPageListener
import app.browser.links.ReconnectListener
import app.browser.links.SectionHolder
import app.browser.links.SectionInitializer
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.context.KoinContextHandler
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.WeakHashMap

/**
 * biometricsManager is only handed to BiometricsHelper, and every other collaborator is resolved
 * from Koin while the presenter is being built.
 */
class MainScreenPresenter(
  @JvmField val view: View,
  @JvmField val sectionFactoryRef: SectionFactory,
  biometricsManager: SyncScheduler,
  @JvmField val tabBarManager: TabBarView
) : KoinComponent {

  /**
   * The maps below are keyed by section index, and onStart indexes sections with those keys
   * directly, so every key must name an existing section.
   */
  @Keep
  interface View {

    fun areCssInterceptorsEnabled(): Boolean

    val interceptors: List<ResponseInterceptor>

    val configUserAgent: String

    val configFileName: String

    val defaultFileDownloadDelegate: DownloadListener2

    val userDefinedFileDownloadDelegate: DownloadListener2

    val barcodeDelegates: Map<Int, BarcodeDelegate>

    val sectionListeners: Map<Int, List<UrlEventHandler>>

    val jsInterfaces: List<StringSupplier>

    val jsInjections: Map<Int, List<JsInjection>>

    val loginListeners: List<LoginEventListener>

    /**
     * Used as a direct index into sections, so it must be within range once the sections are
     * built.
     */
    val homeSectionIndex: Int

    val deepLinkUrl: String?

    val userAgentSuffix: String

    val sectionProgress: android.view.View

    val config: JsonObject?

    fun isShowingFullScreenBrowser(): Boolean

    fun clearViews()

    fun showProgress()

    fun hideProgress()

    fun showLogin(login: android.view.View)

    fun hideLogin()

    fun hideFullScreenBrowser()

    fun showContent(content: List<android.view.View>)

    fun switchToTab(index: Int)

    fun shouldOverrideDeepLink(url: String): Boolean

    fun requestLocationPermission(callback: (Boolean) -> Unit)

    fun requestFileUpload(
      filePathCallback: ValueCallback<Array<Uri>>,
      fileChooserParams: WebChromeClient.FileChooserParams
    )

    fun onLoginSectionReady()

    fun onSectionsReady()

    fun onFullScreenBrowserBackButton(): Boolean

    fun sendBackButtonClickToSystem()
  }

  /**
   * navigate selects with the flag true, while the presenter's own selectTab passes false to the
   * tab bar.
   */
  inner class TabNavigator constructor(
    @JvmField val tabBarManager: TabBarView
  ) {

    /**
     * Told the new index at the end of every selectTab call.
     */
    @JvmField
    var callback : ScrollListener? = null

    fun navigate(i: Int) {
      tabBarManager.selectTab(i, true)
    }
  }

  /**
   * Used when login is not forced. On login or logout it resets the screen data of every section
   * except the current tab.
   */
  inner class SectionLoginListener : LoginEventListener() {

    override fun onLoginSuccessful() {
      loginStateManager.markLoggedIn()
      sections.forEachIndexed { index, section ->
        if (index != currentTab) section.getScreenData().reset()
      }
    }

    override fun onLoggedOut() {
      sections.forEachIndexed { index, section ->
        if (index != currentTab) section.getScreenData().reset()
      }
    }
  }

  inner class ConfigCallback : ConfigListener {

    override fun onConfigChanged(value: AppConfig) {
      config = value
      view.clearViews()
      // The old sections are dropped before the registries are cleared, so nothing still refers to
      // them.
      sections = emptyList()

      // Without this clear, a second config would register its interfaces, injections,
      // interceptors and listeners on top of the first config's.
      reset()

      jsInterfaceRegistry.add((jsInterfaceProvider.createJsInterface(value)))
      jsInterfaceRegistry.add(jsInterfaceProvider.getJsInterface())

      // Each list goes to the injection store of its own section index.
      for (sectionIndex in view.jsInjections.keys) {
        jsInjectionRegistry.getStore(sectionIndex)
          .inject(view.jsInjections.getValue(sectionIndex))
      }

      // The login page's own scripts go to its section
      val loginPage = value.sections.indexOfFirst { it.type == SectionType.LoginPage }
      // indexOfFirst gives -1 when no section is a login page, and in that case no login scripts
      // are injected.
      if (loginPage >= 0) jsInjectionRegistry.getStore(loginPage).inject(jsBridge.buildLoginScripts(value))

      jsInterfaceRegistry.addAll(view.jsInterfaces)

      // A persistent login always needs re-login, and a forced login needs it only when its
      // persistent flag is set. A forced, non-persistent login gives false.
      loginEventBus.setReLoginRequired(value.login is PersistentLoginConfig ||
          (value.login is ForceLoginConfig && (value.login as ForceLoginConfig).persistent)
      )

      // A forced login gets a listener that rebuilds the login screen on logout. Any other login
      // gets SectionLoginListener.
      loginEventBus.addListener(
        when (value.login) {
          is ForceLoginConfig -> ConfigLoginListener(
            config = value
          )

          else -> SectionLoginListener()
        }
      )

      // After the listener that stores the credentials, so the view's listeners see the user
      view.loginListeners.forEach(loginEventBus::addListener)

      // Registered after the view's listeners.
      loginEventBus.addListener(BiometricLoginListener())

      sectionFactoryRef.setConfig(value)

      // The CSS is loaded and injected only when the view enables CSS interceptors, and it is
      // loaded before it is injected.
      if (view.areCssInterceptorsEnabled()) {
        cssInjector.load(value)
        cssInjector.inject(value)
      }

      // Every section index gets the same chain of view interceptors.
      value.sections.forEachIndexed { index, _ ->
        interceptorRegistry.getInterceptorChain(index)
          .addAll(view.interceptors)
      }

      // The forced-login page gets its own chain under index -1, which cannot collide with a
      // section index, since those start at 0.
      if (value.login is ForceLoginConfig) {
        interceptorRegistry.getInterceptorChain(FORCE_LOGIN_INTERCEPTOR_INDEX)
          .addAll(view.interceptors)
      }

      (getKoin().get<WebChromeCallbacks>())
        .setFileChooserListener(FileChooserHost(this@MainScreenPresenter))

      (getKoin().get<WebChromeCallbacks>())
        .setDownloadListener(DownloadHost(this@MainScreenPresenter))

      // The suffix is set before setupLoginSection, so the factory has it when it builds the
      // sections.
      sectionFactoryRef.setUserAgentSuffix(view.userAgentSuffix)
      setupLoginSection(config = value)
      cartController.cartRepository.addListener(CartControllerListener(cartController))
      // Once per config, not on each login: it resets whichever sections there are then
      cartRepository.addListener(SectionResetListener(
        this@MainScreenPresenter))
      firstLoad = false
    }
  }

  /**
   * On logout it clears the screen, hides the tab bar, drops the sections and rebuilds the login
   * section from the config it was created with.
   */
  inner class ConfigLoginListener(@JvmField val config: AppConfig) :
    LoginEventListener() {
    override fun onLoggedOut() {
      view.clearViews()
      tabBarManager.hide()
      sections = emptyList()
      setupLoginSection(config)
    }

    override fun onLoginSuccessful() {
      loginStateManager.markLoggedIn()
    }
  }

  /**
   * Both login callbacks forward to the biometrics scheduler's handleLogin.
   */
  inner class BiometricLoginListener : LoginEventListener() {
    override fun onLoggedIn() {
      biometricsHelper.biometricsManager.handleLogin()
    }

    override fun onLoginSuccessful() {
      biometricsHelper.biometricsManager.handleLogin()
    }
  }

  /**
   * getKoin returns the global Koin context, so that context must already be started when a
   * presenter is constructed.
   */
  @JvmField
  val configLoader: WebViewBridge = getKoin().get()

  @JvmField
  val jsBridge: InjectionFactory = getKoin().get()

  @JvmField
  val interceptorRegistry: InterceptorRegistry = getKoin().get()

  @JvmField
  val cssInjector: CssInjector = getKoin().get()

  @JvmField
  val jsInterfaceRegistry: JsInterfaceRegistry = getKoin().get()

  @JvmField
  val jsInjectionRegistry: InjectionRegistry = getKoin().get()

  @JvmField
  val jsInterfaceProvider: JsInterfaceProvider = getKoin().get()

  @JvmField
  val loginEventBus: SessionState = getKoin().get()

  @JvmField
  val loginStateManager: LoginInfoRepository = getKoin().get()

  @JvmField
  val cartRepository: CartRepository = getKoin().get()

  @JvmField
  val connectivityMonitor: ConnectivityMonitor = getKoin().get()

  /**
   * Initializers and init blocks run top to bottom, so this runs after connectivityMonitor is
   * assigned but before cartController and the later fields exist.
   */
  init {
    // The shown section loads again when the network comes back
    connectivityMonitor.addListener(ReconnectListener(this))
  }

  /**
   * Declared after cartRepository because it is built from it.
   */
  @JvmField
  val cartController: CartController = CartController(cartRepository)

  @JvmField
  val tabNavigator: TabNavigator = TabNavigator(tabBarManager)

  @JvmField
  val cookieController: CookieController = CookieController(loginStateManager)

  @JvmField
  val biometricsHelper: BiometricsHelper = BiometricsHelper(biometricsManager)

  @JvmField
  val configCallback: ConfigCallback = ConfigCallback()

  @JvmField
  var firstLoad: Boolean = true

  /**
   * Set only by onConfigChanged. Reading it earlier, in onStart or in isSameHostUrl, throws
   * UninitializedPropertyAccessException.
   */
  lateinit var config: AppConfig

  /**
   * An index into sections, starting at 0 before any tab has been selected.
   */
  @JvmField
  var currentTab: Int = 0

  lateinit var loginSection: ContentScreen

  /**
   * True from the moment the login section is shown until its page's first onStart, and
   * onBackButton reads loginSection only while it is true.
   */
  @JvmField
  var loginPending: Boolean = false

  /**
   * Empty before the first login page start, after a new config and after a forced-login logout.
   */
  @JvmField
  var sections: List<IconScreen> = emptyList()

  fun setupLoginSection(config: AppConfig) {
    loginSection = sectionFactoryRef.createLoginSection(config)
    view.onLoginSectionReady()
    val delegate = loginSection
    // While the login section is loading, its progress view is the view's sectionProgress.
    delegate.setViewProvider(object : ViewProvider {
      override fun getView(): android.view.View {
        return this@MainScreenPresenter.view.sectionProgress
      }
    })

    view.showLogin(loginSection.getView())
    loginPending = true
    loginSection.show()

    // The listener removes itself on its first onStart, so the sections are built only once per
    // login section.
    loginSection.addLoginListener(object : PageEventListener {
      override fun onStart() {
        loginSection.removeLoginListener(this)
        // The login section is cleared and refreshed after the listener is removed, so this
        // refresh does not run onStart again.
        loginSection.clear()
        loginSection.refresh()
        loginPending = false
        view.hideLogin()
        view.showProgress()

        // This reads the presenter's config property, which is set in onConfigChanged, not the
        // parameter passed to setupLoginSection.
        val appConfig = this@MainScreenPresenter.config
        // Every created section must be an IconScreen, or the cast throws.
        sections = sectionFactoryRef.createSections(appConfig).map { it as IconScreen }
        sections.forEach {
          it.setViewProvider(
            SectionProgressProvider(this@MainScreenPresenter)
          )
        }

        view.sectionListeners
          .forEach { (index, consumers) ->
            consumers.forEach { sections[index].getScreenData().addUrlListener(it) }
          }

        view.barcodeDelegates
          .forEach { (index, delegate) ->
            sections[index].getScreenData().setBarcodeDelegate(delegate)
          }

        view.showContent(sections.map { it.getView() })

        // With a single section the tab bar is hidden, and no items or listener are set.
        if (sections.size > 1) {
          tabBarManager.applyStyle(appConfig.tabBar)
          tabBarManager.setItems(sections.map { it.getTabBarItem() })
          tabBarManager.setListener(
            PresenterRef(this@MainScreenPresenter))

          tabBarManager.show()
        } else tabBarManager.hide()

        // Only the home section gets FirstPageListener.
        sections[view.homeSectionIndex].getScreenData().addUrlListener(
          FirstPageListener(
            this@MainScreenPresenter))

        val sectionInitializer = SectionInitializer(
          this@MainScreenPresenter)

        val errorHandler = ErrorListener(
          sectionInitializer)

        val loadListener = ContentLoadListener(
          this@MainScreenPresenter)

        // Every section shares the same content load listener and error listener, but gets its own
        // filter wrapper and SectionHolder.
        sections.forEach { section->
          section.setSectionUrlFilter(
            SectionContentCallback(
          loadListener, section))

          section.setLocationDelegate(SectionHolder(this@MainScreenPresenter))
          section.getScreenData().addUrlListener(errorHandler)
        }

        // selectTab reaches onSelected and then load, so the home section refreshes here. For
        // example, with home index 2 and currentTab 0, section 0 is hidden, currentTab becomes 2,
        // and section 2 is shown and refreshed.
        selectTab(view.homeSectionIndex)

        view.onSectionsReady()

        // This does nothing when selectTab has already loaded home, because loadedSections.add
        // returns false the second time.
        sections[view.homeSectionIndex].load()

        val deepLink = view.deepLinkUrl

        // For a deep link on a configured host, every other section loads at once, and the home
        // section then navigates to the link.
        if (isSameHostUrl(deepLink)) {
          sections.forEachIndexed { sectionIndex, section ->
        if (sectionIndex != view.homeSectionIndex) section.load()}

          val homeSection = sections[view.homeSectionIndex]

          val content = homeSection.getScreenData()
          content.navigateTo(deepLink!!)
        }
      }

      override fun onFinish() {
        view.hideProgress()
      }

      // Progress is shown again when the page reports an error.
      override fun onError() {
        view.showProgress()
      }
    })

    // This refresh starts the page load whose onStart builds the sections.
    loginSection.refresh()
  }

  /**
   * Listens for the config first, then asks for it: the view's own JSON when it has one, else its
   * config file. A config already loaded is replayed at once.
   */
  fun initialize() {
    // The listener is added before the load is requested, so a config delivered during loadConfig
    // still reaches ConfigCallback.
    configLoader.addConfigListener(configCallback)
    val json = view.config
    if (json != null) configLoader.loadConfig(json) else configLoader.loadConfigFile(view.configFileName)
  }

  fun destroy() {
    configLoader.removeConfigListener(configCallback)
  }

  /**
   * The full-screen browser takes the back press first, then the login section while it is
   * pending, then the current section. Only when none of them uses it does the system get it.
   */
  fun onBackButton() {
    // In the browser branch, || skips hiding when the browser handles the press itself. When it
    // returns false, the browser is hidden and the press still counts as handled.
    val handled = when {
      view.isShowingFullScreenBrowser() ->
        view.onFullScreenBrowserBackButton() || true.also { view.hideFullScreenBrowser() }
      // While login is pending, the press counts as handled only if the login section reports
      // itself visible.
      loginPending -> loginSection.isVisible()
      else -> sections.getOrNull(currentTab)?.isVisible() ?: false
    }
    if (!handled) view.sendBackButtonClickToSystem()
  }

  /**
   * A link that arrives while the app runs opens in the home section when it shares a host with
   * a configured section.
   */
  fun onNewDeepLink() {
    val deepLink = view.deepLinkUrl
    // The guard on sections stops a link that arrives before the sections exist from indexing into
    // an empty list.
    if (sections.isNotEmpty() && isSameHostUrl(deepLink)) {
      selectTab(view.homeSectionIndex)
      sections[view.homeSectionIndex].getScreenData().navigateTo(deepLink!!)
    }
  }

  /**
   * True when a section used the result, such as a barcode scan it asked for.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
    sections.any { it.onActivityResult(requestCode, resultCode, data) }

  /**
   * Every registry that onConfigChanged fills is emptied here, so re-registration starts from
   * nothing.
   */
  fun reset() {
    cartRepository.clearListeners()
    jsInjectionRegistry.clear()
    interceptorRegistry.clear()
    jsInterfaceRegistry.clear()
    // Clears every listener on the login event bus, so the listeners from a previous config are
    // dropped too.
    loginEventBus.reset()
  }

  fun selectTab(index: Int) {
    // Both currentTab and index must be valid indexes into sections, and the old tab is hidden
    // only when the tab actually changes.
    if (currentTab != index) sections[currentTab].onDeselected()
    currentTab = index
    view.switchToTab(index)
    tabBarManager.selectTab(index, false)
    sections[index].onSelected()
    tabNavigator.callback?.onScrollEnd(index)
  }

  /**
   * Membership means the section has been refreshed once. With weak keys, sections that are
   * dropped by a rebuild can be collected and leave the set, and the new section objects load
   * again when first shown.
   */
  private val loadedSections: MutableSet<IconScreen> = Collections.newSetFromMap(WeakHashMap())

  /**
   * A section is shown when its tab is selected, and loads its url the first time it is shown or
   * loaded.
   */
  private fun IconScreen.load() {
    // add returns true only on the first call for a section, so refresh runs once for each section
    // object.
    if (loadedSections.add(this)) refresh()
  }

  private fun IconScreen.onSelected() {
    show()
    load()
  }

  private fun IconScreen.onDeselected() = hide()

  /**
   * Returns false for a null link, a malformed one or one the view overrides. A section URL that
   * fails to parse counts as no match. Only hosts are compared, so scheme, port and path are
   * ignored.
   */
  fun isSameHostUrl(url: String?): Boolean {
    if (url == null || view.shouldOverrideDeepLink(url)) return false
    val parsedUrl = try {
      URL(url)
    } catch (ignored: MalformedURLException) {
      return false
    }
    // The config must already be set when this is called.
    val appConfig: AppConfig = config

    return appConfig.sections.any {
      val sectionUrl = try {
        URL(it.url)
      } catch (ignored: MalformedURLException) {
        null
      }

      // A section whose URL is malformed has a null sectionUrl, and the host string never equals
      // null.
      return@any parsedUrl.host == sectionUrl?.host
    }
  }

  override fun getKoin(): Koin = KoinContextHandler.get()

  /**
   * Passes the scheduler's onResult on to listener, and does nothing while listener is null.
   */
  inner class BiometricsHelper(@JvmField val biometricsManager: SyncScheduler) {
    @JvmField
    var listener: VoidCallback? = null

    init {
      biometricsManager.setListener(object : BiometricsListener {
        override fun onResult() {
          listener?.call()
        }
      })
    }

  }

  private companion object {
    private const val FORCE_LOGIN_INTERCEPTOR_INDEX = -1
  }
}
