/*
 * Keeps one list of page injections per section, keyed by the section's position in the config.
 * load must run before inject: inject hands each section's store whatever the last load built, and
 * an empty list for any index that load did not fill. CSS rules become a style element appended to
 * the head. Removal rules become querySelectorAll scripts. Configured scripts keep their chosen
 * phase or run continuously. A cart counter selector becomes a script whose numeric answer updates
 * the shared CartRepository.
 */
package com.mivario.mobile.framework.css

import app.config.model.AppConfig
import app.config.model.ScriptExecution
import app.config.model.WebContent
import app.login.injection.InjectionRegistry
import app.login.injection.JsInjection
import app.login.injection.ScriptInjection
import app.login.injection.TypedScriptInjection
import app.login.injection.TypedScriptInjection.LoadPhase
import app.webview.state.CartRepository

/**
 * Turns each section's web content (CSS rules, elements to remove, page scripts, the cart counter)
 * into injections of that section: load builds them from the config, inject hands them to the
 * sections' stores.
 */
class CssInjector(private val registry: InjectionRegistry, private val cart: CartRepository) {
    /**
     * Maps a section index to its built injections; it is cleared and rebuilt on every load, so
     * entries from an older config never linger.
     */
    private val injections = mutableMapOf<Int, List<JsInjection>>()

    /**
     * Rebuilds from scratch: a config with three sections fills keys 0, 1 and 2, and a later
     * config with one section leaves only key 0.
     */
    fun load(config: AppConfig) {
        injections.clear()
        config.sections.forEachIndexed { index, section -> injections[index] = build(section.webContent) }
    }

    fun inject(config: AppConfig) {
        // Walks the indices of the passed config, not the map's keys, so a section that load never
        // saw still gets an empty list; store i is the one registry.getStore(i) returns.
        config.sections.indices.forEach { registry.getStore(it).inject(injections[it].orEmpty()) }
    }

    /**
     * The result keeps this order: CSS first, then removals, then the configured scripts, then the
     * counter script; listOfNotNull drops the counter when no selector is set.
     */
    private fun build(content: WebContent): List<JsInjection> =
        content.css.map {
            // Selector and properties are joined into one rule before quoting; for example,
            // selector a with properties color:red puts the text a{color:red} into the style
            // element.
            TypedScriptInjection("(function(){var s=document.createElement('style');s.innerHTML='" +
                quote("${it.selector}{${it.properties}}") + "';document.head.appendChild(s);})()", LoadPhase.End)
        } + content.selectorsToRemove.map {
            // An element goes when its sub-element (or itself) holds the given html; empty checks
            // remove every match.
            TypedScriptInjection("document.querySelectorAll('${quote(it.selectorToRemove)}').forEach(function(e){" +
                "var c='${quote(it.subSelectorToCheck)}'?e.querySelector('${quote(it.subSelectorToCheck)}'):e;" +
                "if(c&&c.innerHTML.indexOf('${quote(it.innerHtmlToCheck)}')>=0)e.remove();})", LoadPhase.End)
        } + content.scripts.map {
            // An exhaustive when over the three execution kinds: start and end become phase-typed
            // injections, and continuous becomes a plain ScriptInjection.
            when (it.execution) {
                ScriptExecution.DocumentStart -> TypedScriptInjection(it.script.script, LoadPhase.Start)
                ScriptExecution.DocumentEnd -> TypedScriptInjection(it.script.script, LoadPhase.End)
                ScriptExecution.Continuous -> ScriptInjection(it.script.script)
            }
        } + listOfNotNull(content.shoppingCartCounterSelector?.let {
            // Read on every refresh of the shown page: the counter element's number is the cart
            // count (an empty one is 0); a page without the element leaves the count alone.
            ScriptInjection("(function(){var e=document.querySelector('${quote(it)}');" +
                "return e?(parseInt(e.textContent,10)||0):null;})()", Regex(".*")) { result, _ ->
                result.toIntOrNull()?.let(cart::updateCount)
                // The handler must return Unit, so the result of let is discarded. A page
                // answering null, or text that is not a number, leaves the count untouched. For
                // example, an element reading 3 items parses to 3, and updateCount(3) is called.
                Unit
            }
        })

    // Keeps a config value inside a single-quoted JS string.
    private fun quote(value: String) = value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
}
