/*
 * All singles and parameterised factories sit in one Koin module. CssInjector, InjectionFactory
 * and the per-section store factory all reach the same InjectionRegistry instance, and that shared
 * instance is how injections built from the config arrive in a section's store. Koin resolves
 * these definitions when first asked for, so the order of declarations here does not decide the
 * order in which objects are created.
 */
package shell.app.browser.links.modules

import androidx.appcompat.app.AppCompatActivity
import app.biometrics.BiometricsManager
import app.biometrics.SyncScheduler
import app.browser.assets.AssetsLoader
import app.config3.ConfigLoader
import app.di.modules.BrowserControllerProvider
import app.di.modules.CartModuleFactory
import app.di.modules.CurrentActivityProvider
import app.js.injection.DefaultJsInterfaceProvider
import app.js.injection.JsInterfaceProvider
import app.login.CredentialStore
import app.login.LoginInfoRepository
import app.login.SessionState
import app.login.SessionStateRepository
import app.login.injection.InjectionFactory
import app.login.injection.InjectionRegistry
import app.login.injection.InjectionRegistryImpl
import app.login.injection.InjectionStore
import app.tabbar.TabBarView
import app.webview.client.PageLoadListener
import app.webview.config.ConfigManager
import app.webview.state.BridgeSetup
import app.webview.state.CartRepository
import app.webview.state.CartRepositoryImpl
import app.webview.state.ConnectivityMonitor
import app.webview.state.ConnectivityMonitorImpl
import app.webview.state.FileChooserHandler
import app.webview.state.InterceptorChain
import app.webview.state.InterceptorRegistry
import app.webview.state.InterceptorRegistryImpl
import app.webview.state.JsInterfaceRegistry
import app.webview.state.JsInterfaceRegistryImpl
import app.webview.state.WebChromeCallbacks
import app.webview.state.WebViewBridge
import app.webview.state.WebViewBridgeImpl
import com.mivario.mobile.framework.css.CssInjector
import com.mivario.mobile.framework.section.factory.SectionFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Every type the app resolves through Koin, bound to its implementation. The registries and
 * stores live as long as the application; what needs the current activity is built for each
 * lookup from the activity registry.
 */
object AppModules {
    /**
     * JvmField exposes the list to Java callers as a plain static field, without a getter.
     */
    @JvmField
    val modules: List<Module> = listOf(module {
        // One bridge behind both names, so a config set through BridgeSetup reaches the
        // WebViewBridge listeners.
        single { WebViewBridgeImpl() } binds arrayOf(WebViewBridge::class, BridgeSetup::class)
        // Two config managers from different packages are registered: this one is bound as
        // ConfigLoader, the next under its own class, and each builds its own AssetsLoader.
        single<ConfigLoader> { app.config3.ConfigManager(androidContext(), AssetsLoader(androidContext())) }
        single { ConfigManager(AssetsLoader(androidContext())) }
        single<ConnectivityMonitor> { ConnectivityMonitorImpl(androidContext()) }
        single<LoginInfoRepository> { CredentialStore(androidContext()) }
        // get() resolves the LoginInfoRepository single, so the session state and every other user
        // of login info share one CredentialStore.
        single<SessionState> { SessionStateRepository(get()) }
        single<CartRepository> { CartRepositoryImpl() }
        single<JsInterfaceRegistry> { JsInterfaceRegistryImpl() }
        // Receives the JsInterfaceRegistry single declared just above.
        single<JsInterfaceProvider> { DefaultJsInterfaceProvider(get()) }
        single<InjectionRegistry> { InjectionRegistryImpl() }
        // The caller passes the section index as a parameter. Index 0 yields registry store 0, the
        // same store that CssInjector.inject fills for the first section.
        factory<InjectionStore> { (index: Int) -> get<InjectionRegistry>().getStore(index) }
        single<InterceptorRegistry> { InterceptorRegistryImpl() }
        // Same index rule as the store: one interceptor chain per section, all held by the single
        // InterceptorRegistry.
        factory<InterceptorChain> { (index: Int) -> get<InterceptorRegistry>().getInterceptorChain(index) }
        single<WebChromeCallbacks> { FileChooserHandler() }
        single<SyncScheduler> { BiometricsManager(androidContext()) }
        // Its three dependencies are resolved by type from the singles in this module.
        single { InjectionFactory(get(), get(), get()) }
        // Gets the InjectionRegistry and CartRepository singles, so counter answers from the page
        // land in the one cart repository every other consumer resolves.
        single { CssInjector(get(), get()) }
        // The cast fails at lookup if the provider returns anything other than an
        // AppCompatActivity; the lookup's parameters are passed through unchanged.
        factory<AppCompatActivity> { CurrentActivityProvider.INSTANCE(this, it) as AppCompatActivity }
        factory<PageLoadListener> { BrowserControllerProvider.INSTANCE(this, it) as PageLoadListener }
        factory<TabBarView> { CartModuleFactory.INSTANCE(this, it) as TabBarView }
        // A factory, so each lookup builds a new SectionFactory around the activity the provider
        // returns at that moment, sharing the single InjectionFactory.
        factory { SectionFactory(get(), get()) }
    })
}
