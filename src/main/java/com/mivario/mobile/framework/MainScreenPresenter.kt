package com.mivario.mobile.framework

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.annotation.Keep
import app.host.main.SectionProgressProvider
import app.host.main.SectionResetListener
import app.browser.sdk.core.TabNavigationCallback
import app.browser.sdk.core.features.callback.TabChangeCallback
import app.webview.listener.VoidCallback
import app.webview.callback.DownloadListener2
import app.webview.intercept.ResponseInterceptor
import app.login.js.provider.StringSupplier
import app.login.injection.InjectionFactory
import app.login.injection.InjectionRegistry
import app.login.injection.JsInjection
import app.webview.events.PageEventListener
import app.webview.events.UrlEventHandler
import b.g.c.q
import com.mivario.mobile.framework.biometrics.BiometricsListener
import com.mivario.mobile.framework.biometrics.SyncScheduler
import app.config.model.AppConfig
import app.config.model.ForceLoginConfig
import app.config.model.PersistentLoginConfig
import com.mivario.mobile.framework.css.CssInjector
import com.mivario.mobile.framework.data.login.LoginEventListener
import app.js.injection.JsInterfaceProvider
import app.screen.ContentScreen
import com.mivario.mobile.framework.section.ViewProvider
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.section.factory.SectionFactory
import com.mivario.mobile.framework.section.impl.contents.IContentWebSection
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
import java.net.MalformedURLException
import java.net.URL

class MainScreenPresenter(
  @JvmField val view: View,
  @JvmField val sectionFactoryRef: SectionFactory,
  biometricsManager: SyncScheduler,
  @JvmField val tabBarManager: TabBarView
) : n.a.b.f_2 {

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

    val homeSectionIndex: Int

    val deepLinkUrl: String?

    val userAgentSuffix: String

    val sectionProgress: android.view.View

    val config: q

    val isShowingFullScreenBrowser: Boolean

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
      filePathCallback: ValueCallback<Array<Uri>>?,
      fileChooserParams: WebChromeClient.FileChooserParams?
    )

    fun onLoginSectionReady()

    fun onSectionsReady()

    fun onFullScreenBrowserBackButton(): Boolean

    fun sendBackButtonClickToSystem()
  }

  inner class TabNavigator constructor(
    @JvmField val tabBarManager: TabBarView
  ) {

    @JvmField
    var callback : TabChangeCallback? = null

    fun navigate(i: Int) {
      tabBarManager.selectTab(i, true)
    }
  }

  /**
   * Sections other than the current tab are reloaded on login and logout. The visible one is left
   * as is.
   */
  inner class SectionLoginListener : LoginEventListener() {

    override fun onLoginSuccessful() {
      loginStateManager.markLoggedIn()
      sections.forEachIndexed { index, section ->
        if (index != currentTab) section.controller().reload()
      }
    }

    override fun onLoggedOut() {
      sections.forEachIndexed { index, section ->
        if (index != currentTab) section.controller().reload()
      }
    }
  }

  inner class ConfigCallback : ConfigListener {

    /**
     * The order matters: views, sections and every registry are emptied first, so loading a config
     * again never stacks duplicate listeners, interceptors or injections. The login section is
     * built last.
     */
    override fun onConfigLoaded(value: AppConfig) {
      config = value
      view.clearViews()
      sections = emptyList()

      reset()

      jsInjector.register((jsInterfaceProvider.create(value)))
      jsInjector.register(jsInterfaceProvider.createDefault())

      for (sectionIndex in view.jsInjections.keys) {
        jsInjectionRegistry.getStore(sectionIndex)
          .addInjections(view.jsInjections.getValue(sectionIndex))
      }

      jsInjector.registerAll(view.jsInterfaces)

      // Login persists for a PersistentLoginConfig, or for a ForceLoginConfig whose persistent
      // flag is set.
      loginEventBus.setPersistent(value.login is PersistentLoginConfig ||
          (value.login is ForceLoginConfig && (value.login as ForceLoginConfig).persistent)
      )

      view.loginListeners.forEach(loginEventBus::addListener)

      // Under forced login, logging out rebuilds the login screen. Otherwise, the sections other
      // than the current tab are reloaded.
      loginEventBus.addListener(
        when (value.login) {
          is ForceLoginConfig -> ConfigLoginListener(
            config = value
          )

          else -> SectionLoginListener()
        }
      )

      loginEventBus.addListener(BiometricLoginListener())

      sectionFactoryRef.setConfig(value)

      if (view.areCssInterceptorsEnabled()) {
        cssInjector.load(value)
        cssInjector.inject(value)
      }

      value.sections.forEachIndexed { index, _ ->
        interceptorRegistry.getForSection(index)
          .addInterceptors(view.interceptors)
      }

      // Force-login interceptors go under index -1, a slot apart from the section indices 0 to
      // n-1.
      if (value.login is ForceLoginConfig) {
        interceptorRegistry.getForSection(FORCE_LOGIN_INTERCEPTOR_INDEX)
          .addInterceptors(view.interceptors)
      }

      (b.g.d.s.a.g_2.C().a.c().a(WebChromeCallbacks::class, null, null) as WebChromeCallbacks)
        .setChromeHandler(WebChromeHandler(this@MainScreenPresenter))

      (b.g.d.s.a.g_2.C().a.c().a(WebChromeCallbacks::class, null, null) as WebChromeCallbacks)
        .setChromeEventHandler(WebChromeEventHandler(this@MainScreenPresenter))

      sectionFactoryRef.setUserAgentSuffix(view.userAgentSuffix)
      setupLoginSection(config = value)
      refreshController.repository.addListener(CartListener(refreshController))
      // firstLoad becomes false only after the whole config has been applied.
      firstLoad = false
    }
  }

  /**
   * Logging out drops all sections, hides the tab bar and shows the login section again.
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

  inner class BiometricLoginListener : LoginEventListener() {
    override fun onLoggedIn() {
      biometricsHelper.biometricsManager.handleLogin()
    }

    override fun onLoginSuccessful() {
      biometricsHelper.biometricsManager.handleLogin()
    }
  }

  /**
   * The dependencies are resolved once, at construction, from the same container that getKoin
   * returns.
   */
  @JvmField
  val sessionStore: WebViewBridge = b.g.d.s.a.g_2.C().a.c()
  .a(WebViewBridge::class, null, null) as WebViewBridge

  @JvmField
  val jsBridge: InjectionFactory = b.g.d.s.a.g_2.C().a.c().a(
    InjectionFactory::class, null, null) as InjectionFactory

  @JvmField
  val interceptorRegistry: InterceptorRegistry = b.g.d.s.a.g_2.C().a.c().a(
    InterceptorRegistry::class, null, null) as InterceptorRegistry

  @JvmField
  val cssInjector: CssInjector = b.g.d.s.a.g_2.C().a.c().a(
    CssInjector::class, null, null) as CssInjector

  @JvmField
  val jsInjector: JsInterfaceRegistry = b.g.d.s.a.g_2.C().a.c().a(
    JsInterfaceRegistry::class, null, null) as JsInterfaceRegistry

  @JvmField
  val jsInjectionRegistry: InjectionRegistry = b.g.d.s.a.g_2.C().a.c().a(
    InjectionRegistry::class, null, null) as InjectionRegistry

  @JvmField
  val jsInterfaceProvider: JsInterfaceProvider = b.g.d.s.a.g_2.C().a.c().a(
    JsInterfaceProvider::class, null, null) as JsInterfaceProvider

  @JvmField
  val loginEventBus: SessionState = b.g.d.s.a.g_2.C().a.c().a(
    SessionState::class, null, null) as SessionState

  @JvmField
  val loginStateManager: LoginInfoRepository = b.g.d.s.a.g_2.C().a.c().a(
    LoginInfoRepository::class, null, null) as LoginInfoRepository

  @JvmField
  val sessionManager: CartRepository = b.g.d.s.a.g_2.C().a.c().a(
    CartRepository::class, null, null) as CartRepository

  @JvmField
  val userDataManager: ConnectivityMonitor = b.g.d.s.a.g_2.C().a.c().a(
    ConnectivityMonitor::class, null, null) as ConnectivityMonitor

  @JvmField
  val refreshController: CartController = CartController(sessionManager)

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

  lateinit var config: AppConfig

  @JvmField
  var currentTab: Int = 0

  lateinit var loginSection: ContentScreen

  @JvmField
  var loginPending: Boolean = false

  @JvmField
  var sections: List<IContentWebSection> = emptyList()

  /**
   * loginPending stays true from here until the login page reports onStart. Only then are the
   * content sections created.
   */
  fun setupLoginSection(config: AppConfig) {
    loginSection = sectionFactoryRef.createLoginSection(config)
    view.onLoginSectionReady()
    val delegate = loginSection
    delegate.setProgressProvider(object : ViewProvider {
      override fun getView(): android.view.View {
        return view.sectionProgress
      }
    })

    view.showLogin(loginSection.getView())
    loginPending = true
    loginSection.start()

    loginSection.addPageEventListener(object : PageEventListener {
      override fun onStart() {
        loginSection.setContent(this)
        loginSection.clear()
        loginSection.refresh()
        loginPending = false
        view.hideLogin()
        view.showProgress()

        // This reads the presenter's config property, which is set in onConfigLoaded, not the
        // parameter passed to setupLoginSection.
        val appConfig = this@MainScreenPresenter.config
        sections = sectionFactoryRef.createSections(appConfig).map { it as IContentWebSection }
        sections.forEach {
          it.setProgressProvider(
            SectionProgressProvider(this@MainScreenPresenter)
          )
        }

        // Map keys index straight into sections. A key outside 0 to size-1 throws
        // IndexOutOfBoundsException, as homeSectionIndex does below.
        view.sectionListeners
          .forEach { (index, consumers) ->
            consumers.forEach { sections[index].controller().setFormFiller(it) }
          }

        view.barcodeDelegates
          .forEach { (index, delegate) ->
            sections[index].controller().setBarcodeDelegate(delegate)
          }

        view.showContent(sections.map { it.getContentView() })

        // The tab bar is shown only for two or more sections. A single section is shown without
        // it.
        if (sections.size > 1) {
          tabBarManager.setConfig(appConfig.tabBar)
          tabBarManager.setItems(sections.map { it.getView2() })
          tabBarManager.setNavigationCallback(
            TabNavigationCallback(this@MainScreenPresenter))

          tabBarManager.show()
        } else tabBarManager.hide()

        sections[view.homeSectionIndex].controller().setFormFiller(
          FirstPageListener(
            this@MainScreenPresenter))

        val sectionInitializer = SectionInitializer(
          this@MainScreenPresenter)

        val errorHandler = ErrorListener(
          this@MainScreenPresenter)

        val loadListener = ContentLoadListener(
          this@MainScreenPresenter)

        sections.forEach { section->
          section.setContentCallback(
            SectionContentCallback(
          loadListener, section))

          section.setSectionHolder(SectionHolder(errorHandler))
          section.controller().setFormFiller(SectionEventForwarder(sectionInitializer))
        }

        selectTab(view.homeSectionIndex)
        sessionManager.addListener(SectionResetListener(
          this@MainScreenPresenter))

        view.onSectionsReady()

        // Only the home section loads eagerly. The others load here only when the deep link shares
        // a host with a configured section, and that link is then passed to the home controller.
        sections[view.homeSectionIndex].load()

        val deepLink = view.deepLinkUrl

        if (isSameHostUrl(deepLink)) {
          sections.forEachIndexed { sectionIndex, section ->
        if (sectionIndex != view.homeSectionIndex) section.load()}

          val homeSection = sections[view.homeSectionIndex]

          val content = homeSection.controller()
          content.setMessage(deepLink!!)
        }
      }

      override fun onFinish() {
        view.hideProgress()
      }

      override fun onError() {
        view.showProgress()
      }
    })

    loginSection.load()
  }

  /**
   * Every registry that onConfigLoaded fills is emptied here, so re-registration starts from
   * nothing.
   */
  fun reset() {
    sessionManager.clearListeners()
    jsInjectionRegistry.clear()
    interceptorRegistry.clear()
    jsInjector.clear()
    loginEventBus.clear()
  }

  /**
   * The previous tab is deselected only when the index changes. currentTab must still be a valid
   * index into sections.
   */
  fun selectTab(index: Int) {
    if (currentTab != index) sections[currentTab].onDeselected()
    currentTab = index
    view.switchToTab(index)
    tabBarManager.selectTab(index, false)
    sections[index].onSelected()
    tabNavigator.callback?.onTabChanged(index)
  }

  /**
   * Returns false for a null link or one the view overrides. A malformed deep link throws
   * MalformedURLException. A section URL that fails to parse counts as no match. Only hosts are
   * compared, so scheme, port and path are ignored.
   */
  fun isSameHostUrl(url: String?): Boolean {
    if (url == null || view.shouldOverrideDeepLink(url)) return false
    val url2 = URL(url)
    val appConfig: AppConfig = config

    return appConfig.sections.any {
      val sectionUrl = try {
        URL(it.url)
      } catch (ignored: MalformedURLException) {
        null
      }

      return@any url2.host == sectionUrl?.host
    }
  }

  override fun getKoin(): n.a.b.a = b.g.d.s.a.g_2.C()

  /**
   * Forwards each biometric result to listener. While listener is null the result is dropped.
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
