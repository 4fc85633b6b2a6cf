/*
 * Parses JSON text with Gson into a JsonObject, hands it to ConfigParser.parseConfig, and checks
 * the resulting AppConfig field by field. A shared section template supplies every key the parser
 * requires. The tests either add keys to the template, leave it bare to see the defaults, or edit
 * it to see the parser reject it.
 */
package app.config.parser

import app.config.model.BarcodeScannerFeature
import app.config.model.ForceLoginConfig
import app.config.model.LinkAction
import app.config.model.ScriptExecution
import app.config.model.SectionType
import app.config.model.VoiceSearchPosition
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigParserTest {

    /**
     * extra is pasted right after the empty features array, so it must start with a comma; the
     * failure tests edit this exact text.
     */
    private fun section(extra: String = "") = """
        {"title": "Home", "type": "url", "url": "https://shop.example/", "image": "https://shop.example/home.png",
         "loading_percentage_before_show": 80, "allow_scroll_while_loading": true,
         "show_transition_loader": true, "prevent_zooming": false,
         "navigation_bar_buttons": {"left_buttons": [], "right_buttons": [{"tag": "back"}]},
         "web_content": {}, "features": [] $extra}
    """

    private fun parse(json: String) = ConfigParser.parseConfig(JsonParser.parseString(json).asJsonObject)

    @Test
    fun readsConfigWithSectionsLoginAndStyle() {
        val config = parse("""
            {"version": 3, "remote_url": "https://cdn.example/config.json",
             "style": {"background_color": "#FFFFFF", "accent_color": "#000000", "padding": 8},
             "tab_bar": {"accent_color": "#FF0000", "translucent": true},
             "login": {"type": "force", "persistent": true, "settings": {"enabled": true, "save_login": true}},
             "sections": [${section(""",
                 "navigation_bar": {"title": "Shop"},
                 "handles_urls": [{"url": "https://shop\\.example/cart.*"}],
                 "external_links": {"same_host": "current_webview", "other_host": "external_browser",
                                    "custom": [{"url": ".*\\.pdf", "action": "dialog_webview"}]},
                 "web_content": {"scripts": [{"label": "s", "script": "1", "execution": "continuous"}]},
                 "features": [{"type": "barcode_scanner", "position": "bottom_right", "url_pattern": "/s?q=%@"}]""")}]}
        """)

        assertEquals(3, config.version)
        assertEquals("https://cdn.example/config.json", config.remoteUrl)
        // tab_bar wins over style, and style fills what tab_bar leaves out
        assertEquals("#FF0000", config.tabBar.accentColor)
        assertEquals("#FFFFFF", config.tabBar.backgroundColor)
        // Padding is an integer in the JSON and comes back as the float 8f.
        assertEquals(8f, config.tabBar.padding)
        assertTrue(config.tabBar.isTranslucent)
        val login = config.login as ForceLoginConfig
        assertTrue(login.persistent)
        assertTrue(login.settings!!.enabled && login.settings!!.saveLogin)

        val section = config.sections.single()
        assertEquals(SectionType.Url, section.type)
        assertEquals("https://shop.example/", section.url)
        assertEquals("https://shop.example/home.png", section.icon!!.source)
        assertEquals("Shop", section.navigationBarTitle!!.text)
        assertEquals("back", section.navigationBarButtons.right.single().tag)
        // The doubled backslash survives the raw string, and JSON turns it into one backslash,
        // giving a regex with a literal dot that matches cart/1 on this host.
        assertTrue(section.handlesUrls.single().pattern.matches("https://shop.example/cart/1"))
        val links = section.externalLinks!!
        assertEquals(LinkAction.EXTERNAL_BROWSER, links.otherHostAction)
        // A custom entry keeps its action under the property politic.
        assertEquals(LinkAction.DIALOG_WEBVIEW, links.externalLinks.single().politic)
        assertEquals(ScriptExecution.Continuous, section.webContent.scripts.single().execution)
        val barcode = section.features.single() as BarcodeScannerFeature
        // bottom_right is read into VoiceSearchPosition, the enum that SectionFactory maps by
        // ordinal into BarcodeFeature positions.
        assertEquals(VoiceSearchPosition.BOTTOM_RIGHT, barcode.position)
    }

    @Test
    fun minimalConfigHasNoLoginAndNoLinkPolicy() {
        // Only version and the bare template are given, so these checks pin the defaults: no
        // login, an empty remote url, no link policy, and pull to refresh off.
        val config = parse("""{"version": 1, "sections": [${section()}]}""")

        assertNull(config.login)
        assertEquals("", config.remoteUrl)
        assertNull(config.sections.single().externalLinks)
        assertFalse(config.sections.single().pullToRefresh)
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownSectionTypeFails() {
        // Replaces the quoted value url that sits before the url key, so only the type becomes web
        // and the url key stays; the JSON stays well formed and only the unknown type fails.
        parse("""{"version": 1, "sections": [${section().replace("\"url\", \"url\"", "\"web\", \"url\"")}]}""")
    }

    @Test(expected = IllegalArgumentException::class)
    fun missingRequiredKeyFails() {
        // Cuts the template's only prevent_zooming entry, leaving valid JSON that lacks a key the
        // parser requires.
        parse("""{"version": 1, "sections": [${section().replace("\"prevent_zooming\": false,", "")}]}""")
    }
}
