/*
 * Turns an AppConfig into views. createSections maps each section to an IconNavbarView that
 * carries its navigation bar, web page settings and tab icon. createLoginSection picks the view
 * the login runs in. Both paths share pageConfig and navBar, so a section used as the login page
 * gets the same bar and page settings as a tab. The user agent suffix is read only while views are
 * built, so setUserAgentSuffix must run before either create call for its value to reach them.
 */
package com.mivario.mobile.framework.section.factory

import androidx.appcompat.app.AppCompatActivity
import app.config.model.AppConfig
import app.config.model.BarcodeScannerFeature
import app.config.model.ButtonConfig
import app.config.model.CartFeature
import app.config.model.ForceLoginConfig
import app.config.model.LinkAction
import app.config.model.LinkPolicy
import app.config.model.LoginCheck
import app.config.model.NavBarState
import app.config.model.PersistentLoginConfig
import app.config.model.Section
import app.config.model.SectionType
import app.login.hiding.BlankView
import app.login.hiding.HiddenLoginConfig
import app.login.hiding.HiddenLoginView
import app.login.hiding.MultiStepLoginConfig
import app.login.hiding.MultiStepLoginView
import app.login.injection.InjectionFactory
import app.login.view2.IconNavbarView
import app.navbar.NavBar
import app.navbar.NavBarContract
import app.navbar.NavBarView
import app.navbar.buttons.ClickBehavior
import app.navbar.buttons.ClickableButton
import app.navbar.buttons.MultiStateButton
import app.navbar.buttons.NavBarButton
import app.navbar.buttons.SetupBehaviors
import app.navbar.events.BarcodeEvent
import app.navbar.events.ClickElementEvent
import app.navbar.events.EvalScriptEvent
import app.navbar.events.OpenUrlEvent
import app.navbar.events.ToggleDrawerEvent
import app.navbar.title.ImageTitle
import app.navbar.title.TextTitleView
import app.screen.ContentScreen
import app.screen.counter.NoCounterItemProvider
import app.screen.counter.TitledCounterItemProvider
import app.tabbar.CartCounterType
import app.web.section.BarcodeFeature
import app.web.section.WebPageConfig
import com.mivario.mobile.framework.js.injections.JsInjectionKt.getEmptyResultHandler

/**
 * Builds the web sections of the configuration for the current activity: a tab for each section,
 * and the screen the login runs in before them.
 */
class SectionFactory(
    private val activity: AppCompatActivity,
    private val injectionFactory: InjectionFactory
) {
    private var config: AppConfig? = null
    /**
     * Empty until set. It is copied into every WebPageConfig and hidden login view built
     * afterwards, so views built earlier keep the value they got.
     */
    private var userAgentSuffix = ""

    fun setConfig(config: AppConfig) {
        this.config = config
    }

    fun setUserAgentSuffix(suffix: String) {
        userAgentSuffix = suffix
    }

    /**
     * The login page is the section of type login_page. A persistent login signs in again with
     * the stored credentials in a hidden page; a forced login shows the page and hides its login
     * steps (its handles_urls). Without either there is nothing to wait for.
     */
    fun createLoginSection(config: AppConfig): ContentScreen {
        // Only the first login_page section counts; createSections still builds every section,
        // this one included, as an ordinary tab.
        val page = config.sections.firstOrNull { it.type == SectionType.LoginPage }
        val persistentLogin = injectionFactory.buildLoginScripts(config)
        // Forced login is tested before persistent login. So a ForceLoginConfig whose persistent
        // flag is true, as in the parser test, still gets the multi-step view along with the
        // persistent scripts.
        return when {
            page == null -> BlankView(activity)
            // Each handles_urls pattern of the login page becomes a LoginCheck, passed together
            // with the page url.
            config.login is ForceLoginConfig -> MultiStepLoginView(
                activity, navBar(page, config), MultiStepLoginConfig(page.handlesUrls.map { LoginCheck(it.pattern) }, page.url),
                pageConfig(page, config), persistentLogin
            )
            config.login is PersistentLoginConfig ->
                HiddenLoginView(activity, HiddenLoginConfig(page.url), userAgentSuffix, persistentLogin)
            else -> BlankView(activity)
        }
    }

    /**
     * One section for each entry, in config order; its index is the section's window id.
     */
    fun createSections(config: AppConfig): List<IconNavbarView> = config.sections.mapIndexed { index, section ->
        val cart = section.features.filterIsInstance<CartFeature>().firstOrNull()
        // No cart feature gives NO, showZero true gives SHOW_ZERO, and anything else gives
        // NON_ZERO_ONLY; only the first CartFeature is read.
        val counter = when {
            cart == null -> CartCounterType.NO
            cart.showZero -> CartCounterType.SHOW_ZERO
            else -> CartCounterType.NON_ZERO_ONLY
        }
        // A section with no icon falls back to NoCounterItemProvider, so its counter type goes
        // unused even when a CartFeature is set; a missing title becomes an empty string.
        val icon = section.icon?.let { TitledCounterItemProvider(section.title ?: "", it, section.activeIcon, counter) }
        // The map index is passed as the window id. CssInjector keys its injections by the same
        // index, so the order of sections decides which injections each tab receives.
        IconNavbarView(activity, index, navBar(section, config), pageConfig(section, config),
            icon ?: NoCounterItemProvider.INSTANCE, section.url)
    }

    private fun pageConfig(section: Section, config: AppConfig): WebPageConfig {
        // The position is mapped by ordinal, so BarcodeFeature.Position must list its entries in
        // the same order as the config's position enum; only the first barcode feature is used.
        val barcode = section.features.filterIsInstance<BarcodeScannerFeature>().firstOrNull()?.let {
            BarcodeFeature(it.urlPattern, BarcodeFeature.Position.values()[it.position.ordinal])
        }
        // allow_scroll_while_loading is inverted here, so true in the config passes false. Without
        // external_links, the fallback policy keeps same-host and other-host links alike in the
        // current web view.
        return WebPageConfig(
            section.preventZooming, section.pullToRefresh, userAgentSuffix, section.showTransitionLoader,
            section.loadingPercentageBeforeShow, !section.allowScrollWhileLoading, section.handlesUrls.map { it.pattern },
            barcode, section.externalLinks ?: LinkPolicy(LinkAction.CURRENT_WEBVIEW, LinkAction.CURRENT_WEBVIEW, emptyList()),
            config.tabBar
        )
    }

    /**
     * A section without navigation_bar gets an empty bar.
     */
    private fun navBar(section: Section, config: AppConfig): NavBarContract {
        // A section with no title returns a bare NavBarView, so any buttons configured for it are
        // never built.
        val title = section.navigationBarTitle ?: return NavBarView(activity)
        val style = config.tabBar
        // An image title wins over text; with neither, the text view shows an empty string.
        val titleView = title.image?.let { ImageTitle(activity, it, style) } ?: TextTitleView(activity, title.text ?: "", style)
        return NavBar(activity, style, titleView, NavBar.TitlePosition.CenteredPosition,
            navBarButtons(section.navigationBarButtons.left, NavBarButton.Side.LEFT, style),
            navBarButtons(section.navigationBarButtons.right, NavBarButton.Side.RIGHT, style))
    }

    /**
     * A button with states shows the one its script picks. A menu button opens the drawer on its
     * side of the bar; the others open their url, run their script, click their selector or scan
     * into their barcode pattern, and one with none of these only reports its tag. A button
     * without an image is left out.
     */
    private fun navBarButtons(states: List<NavBarState>, side: NavBarButton.Side, style: ButtonConfig): List<NavBarButton> =
        states.filter { it.image != null || it.states.isNotEmpty() }.map { state ->
            if (state.states.isNotEmpty()) {
                // Nested states go through the same filter and mapping recursively, and a missing
                // script is passed as the literal text null. The filter keeps an image-less entry
                // only when it has states, so a leaf that reaches the else branch always has an
                // image, which makes image!! hold.
                MultiStateButton(activity, state.script ?: "null", navBarButtons(state.states, side, style), state.tag)
            } else ClickableButton(activity, state.image!!, state.pressedImage, ClickBehavior {
                // The first field that is set wins, in this order. A state with both a url and a
                // script opens the url, and a non-empty menu overrides everything else.
                when {
                    // The drawer side is mapped by ordinal, so the LEFT and RIGHT order of the two
                    // Side enums must match.
                    state.menu.isNotEmpty() -> ToggleDrawerEvent(ToggleDrawerEvent.Side.values()[side.ordinal])
                    state.url != null -> OpenUrlEvent(state.url)
                    state.script != null -> EvalScriptEvent(state.script, getEmptyResultHandler())
                    state.selector != null -> ClickElementEvent(state.selector)
                    state.barcode != null -> BarcodeEvent(state.barcode)
                    else -> EvalScriptEvent("", getEmptyResultHandler())
                }
            }, style, state.tag, if (state.menu.isEmpty()) SetupBehaviors.Default else SetupBehaviors.SideMenu(side, state.menu))
        }
}
