/*
 * Builds one IconNavbarView under Robolectric with its own Koin graph, holding only the services a
 * section resolves. It then fires the WebView client's callbacks by hand and reads what the shadow
 * WebView recorded. The injection registry is a field shared by Koin and the tests, so scripts put
 * into store 0 reach the section built with window id 0. Koin is started before and stopped after
 * every test, because a second startKoin without stopKoin would fail.
 */
package app.web.section

import android.app.Application
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.config.model.ButtonConfig
import app.config.model.LinkAction
import app.config.model.LinkPolicy
import app.di.factory.ConfigResult
import app.login.injection.DefaultScriptInjection
import app.login.injection.InjectionRegistry
import app.login.injection.InjectionRegistryImpl
import app.login.injection.InjectionStore
import app.login.injection.TypedScriptInjection
import app.login.view2.IconNavbarView
import app.navbar.NavBarView
import app.screen.counter.TitledCounterItemProvider
import app.tabbar.CartCounterType
import app.webview.client.PageLoadListener
import app.webview.events.UrlEventHandler
import app.webview.state.InterceptorChain
import app.webview.state.InterceptorRegistryImpl
import app.webview.state.JsInterfaceRegistry
import app.webview.state.JsInterfaceRegistryImpl
import app.webview.state.WebChromeCallbacks
import com.july.pacsun.R
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSectionViewTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh registry and no store
     * keeps scripts from an earlier test.
     */
    private val injections = InjectionRegistryImpl()

    @Before
    fun startKoinWithSectionServices() {
        // Kept local to the Koin block; the tests read nothing from it.
        val interceptors = InterceptorRegistryImpl()
        startKoin {
            modules(module {
                // Opening links does nothing here; the link policy used below keeps every link in
                // the current web view.
                single<PageLoadListener> {
                    object : PageLoadListener {
                        override fun openBrowser(view: WebView?, url: String, userAgent: String) {}
                        override fun openBrowserDialog(view: CustomizableWebView?, url: String, userAgent: String) {}
                    }
                }
                single<JsInterfaceRegistry> { JsInterfaceRegistryImpl() }
                single<InjectionRegistry> { injections }
                factory<InjectionStore> { (index: Int) -> injections.getStore(index) }
                factory<InterceptorChain> { (index: Int) -> interceptors.getInterceptorChain(index) }
                // FileChooserHandler waits on the main screen presenter; the section never asks it here
                single<WebChromeCallbacks> {
                    object : WebChromeCallbacks {
                        override fun onShowFileChooser(c: ValueCallback<Array<Uri>>, p: WebChromeClient.FileChooserParams) {}
                        override fun setFileChooserListener(l: WebChromeCallbacks.FileChooserListener) {}
                        override fun setDownloadListener(l: WebChromeCallbacks.DownloadListener) {}
                        override fun onDownloadStart(u: String, a: String, c: String, m: String, l: Long) = false
                    }
                }
            })
        }
    }

    @After
    fun stop() = stopKoin()

    /**
     * showsProgress becomes the WebPageConfig's transition-loader flag, placed fourth, as
     * SectionFactory.pageConfig orders the arguments; 80 is the loading percentage before show.
     */
    private fun section(showsProgress: Boolean = true): IconNavbarView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val style = ButtonConfig(null, "#FFFFFF", null, null, null, null, null, null, null, null, null, null,
            null, null, null, "#DDDDDD", false)
        val links = LinkPolicy(LinkAction.CURRENT_WEBVIEW, LinkAction.CURRENT_WEBVIEW, emptyList())
        val config = WebPageConfig(false, false, "FABUILD/1", showsProgress, 80, false, emptyList(), null, links, style)
        val icon = TitledCounterItemProvider("Home", ConfigResult("https://shop.example/home.png"), null, CartCounterType.NO)
        // Window id 0 matches store 0 used below. The view provider returns a plain View, and the
        // section's view becomes the activity content, so it is attached.
        return IconNavbarView(activity, 0, NavBarView(activity), config, icon, "https://shop.example/").apply {
            setViewProvider { View(activity) }
            activity.setContentView(getView())
        }
    }

    @Test
    fun pageEventsReachUrlHandlersAndStartScriptsRun() {
        val section = section()
        val events = mutableListOf<String>()
        section.getScreenData().addUrlListener(object : UrlEventHandler() {
            override fun onUrlRedirect(url: String) { events += "redirect $url" }
            override fun onUrlLoad(url: String) { events += "load $url" }
        })
        // The last evaluated script is this one, wrapped in try/catch and labelled with its
        // position 0 in the injected list.
        injections.getStore(0).inject(listOf(TypedScriptInjection("window.started = 1", TypedScriptInjection.LoadPhase.Start)))

        val client = shadowOf(section.webView).webViewClient
        // Firing the client by hand: started reaches onUrlRedirect and finished reaches onUrlLoad,
        // each with the page url.
        client.onPageStarted(section.webView, "https://shop.example/", null)
        client.onPageFinished(section.webView, "https://shop.example/")

        assertEquals(listOf("redirect https://shop.example/", "load https://shop.example/"), events)
        assertEquals("try{window.started = 1}catch(e){ console.log('Error in script 0'); console.log(e); }",
            shadowOf(section.webView).lastEvaluatedJavascript)
    }

    @Test
    fun aRegisteredScriptRunsOnEachLoadUntilThePageAnswersIt() {
        val section = section()
        val answers = mutableListOf<String>()
        // The answer handler of a DefaultScriptInjection runs when the page returns a value for
        // the script.
        injections.getStore(0).inject(listOf(DefaultScriptInjection("window.ready") { answer, _ -> answers += answer }))
        val page = shadowOf(section.webView)
        page.webViewClient.onPageStarted(section.webView, "https://shop.example/", null)
        page.webViewClient.onPageFinished(section.webView, "https://shop.example/")
        // Unlike the start script above, this one is evaluated without the try/catch wrapper.
        assertEquals("window.ready", page.lastEvaluatedJavascript)

        val answered = page.lastEvaluatedJavascriptCallback
        // Feeding a value through the captured callback delivers it to the handler.
        answered.onReceiveValue("true")
        assertEquals(listOf("true"), answers)
        page.webViewClient.onPageStarted(section.webView, "https://shop.example/next", null)
        page.webViewClient.onPageFinished(section.webView, "https://shop.example/next")
        // Once answered, the next load evaluates nothing new, so the last callback is still the
        // same object.
        assertSame(answered, page.lastEvaluatedJavascriptCallback)
    }

    @Test
    fun backInTheHistoryOfASectionWithoutProgressLeavesThePageUncovered() {
        val section = section(showsProgress = false)
        // Two history entries are pushed without any page events; the url asserted below is the
        // first entry pushed.
        shadowOf(section.webView).pushEntryToHistory("https://shop.example/")
        shadowOf(section.webView).pushEntryToHistory("https://shop.example/next")
        assertTrue(section.isVisible())
        assertEquals("https://shop.example/", section.webView.url)
        // Without the transition loader the progress container is GONE, so nothing covers the
        // page.
        assertEquals(View.GONE, section.rootView.findViewById<View>(R.id.web_progress_container)!!.visibility)
    }
}
