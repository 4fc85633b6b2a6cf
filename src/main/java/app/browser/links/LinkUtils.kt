/*
 * Shared helpers for the web view screens: iteration over a copy, JS result and dp conversion, URL
 * scheme routing, and typed readers for the JSON config. Routing chooses between leaving a url to
 * the web view, starting another app through an intent, and falling back to a browser fallback url
 * or a store page. The config readers treat an absent key and a JSON null alike: required readers
 * throw IllegalArgumentException naming the key, and nullable ones give null. The external_links
 * parser builds the link policy from these readers.
 */
package app.browser.links

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.webkit.WebView
import app.config.model.ConfigRequest
import app.config.model.CustomExternalLinkPolitic
import app.config.model.LinkAction
import app.config.model.LinkPolicy
import app.config.model.UrlHandler
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import timber.log.Timber
import java.net.URISyntaxException

const val emptyString = ""

/**
 * Runs action on a copy of the list, so an action may add or remove items while it runs.
 */
fun <T> List<T>.forEachSafe(action: (T) -> Unit) {
    // toList copies first, so changes the action makes to the list do not disturb this pass; items
    // added during it are not visited.
    toList().forEach(action)
}

/**
 * A JS result arrives JSON-encoded: "abc" becomes abc, while null stays null.
 */
fun String.removeJsResultQuotes(): String = removeSurrounding("\"")

/**
 * The pixel value is truncated: 1.5 dp at density 3 gives 4.5, returned as 4.
 */
fun Float.dpToPx(context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics).toInt()

/**
 * Schemes that a web view cannot load itself, such as tel:, mailto: or market:, belong to other apps.
 */
fun isExternalScheme(url: String): Boolean {
    // A url without a scheme, such as a relative path, is not external; the scheme is lowercased,
    // so "TEL:" counts like "tel:".
    val scheme = Uri.parse(url).scheme?.lowercase() ?: return false
    // Anything outside this set, including unknown schemes, is handed to other apps.
    return scheme !in setOf("http", "https", "intent", "about", "javascript", "data", "blob", "file")
}

/**
 * The check is case-sensitive, so "INTENT:..." matches neither this nor isExternalScheme.
 */
fun isIntentScheme(url: String): Boolean = url.startsWith("intent:")

/**
 * Starts the app an intent: URL names. Without one, the page's browser_fallback_url is loaded, or
 * the store page of the intent's package is opened.
 */
fun openIntentScheme(context: Context, webView: WebView, url: String) {
    val intent = try {
        // URI_INTENT_SCHEME parses the intent: form, including its package and extras such as
        // browser_fallback_url.
        Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
    } catch (e: URISyntaxException) {
        Timber.d("Malformed intent url $url")
        // A malformed url is only logged, and nothing loads.
        return
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // When no app takes the intent, a browser_fallback_url extra is loaded in the same web
        // view.
        val fallback = intent.getStringExtra("browser_fallback_url")
        if (fallback != null) {
            webView.loadUrl(fallback)
        } else {
            intent.`package`?.let { context.openUrl("market://details?id=$it") }
        }
    }
}

/**
 * Opens the url in whichever app handles it; with none, nothing happens.
 */
fun Context.openUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (this !is android.app.Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // The failure is only logged, and the caller is not told.
        Timber.d("No app opens $url")
    }
}

// Config readers: a JSON null counts as absent.
private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

/**
 * Missing and JSON-null keys both throw, with the key in the message.
 */
private fun JsonObject.required(key: String): JsonElement =
    value(key) ?: throw IllegalArgumentException("Missing config value - $key")

/**
 * asString on an object or array throws; a number comes back as its text.
 */
fun getConfigString(json: JsonObject, key: String): String = json.required(key).asString

fun getConfigNullableString(json: JsonObject, key: String): String? = json.value(key)?.asString

fun getConfigNullableFloat(json: JsonObject, key: String): Float? = json.value(key)?.asFloat

fun getConfigBoolean(json: JsonObject, key: String): Boolean = json.required(key).asBoolean

/**
 * The default applies only when the key is missing or null; an explicit false stays false.
 */
fun getConfigBooleanWithDefault(json: JsonObject, key: String, default: Boolean): Boolean =
    json.value(key)?.asBoolean ?: default

fun getConfigInt(json: JsonObject, key: String): Int = json.required(key).asInt

/**
 * Only wraps the string; a missing or null key gives null, not a request.
 */
fun getConfigNullableImage(json: JsonObject, key: String): ConfigRequest? =
    getConfigNullableString(json, key)?.let { ConfigRequest(it) }

/**
 * An absent array gives an empty list.
 */
fun getConfigStringArray(json: JsonObject, key: String): List<String> =
    json.value(key)?.asJsonArray?.map { it.asString } ?: emptyList()

/**
 * One handles_urls entry: the url pattern a section also answers for.
 */
fun getConfigCheckByUrl(json: JsonObject): UrlHandler = UrlHandler(Regex(getConfigString(json, "url")))

/**
 * Reads the section's external_links: the actions for links to the section's own host and to other
 * hosts, and the custom rules that win over both.
 */
fun getConfigExternalLinksPolitics(section: JsonObject): LinkPolicy {
    // external_links must be present as a JSON object; the readers below throw if their required
    // keys are missing.
    val links = section.getAsJsonObject("external_links")
    // custom is optional; each rule needs a url, compiled as a Regex, and an action.
    val custom = links.value("custom")?.asJsonArray?.map {
        val rule = it.asJsonObject
        CustomExternalLinkPolitic(Regex(getConfigString(rule, "url")), getLinkAction(rule, "action"))
    } ?: emptyList()
    // same_host and other_host are both required.
    return LinkPolicy(getLinkAction(links, "same_host"), getLinkAction(links, "other_host"), custom)
}

/**
 * uppercase() is locale-independent, so the text abc maps to the constant named ABC; a name that
 * is not a LinkAction constant throws IllegalArgumentException.
 */
private fun getLinkAction(json: JsonObject, key: String): LinkAction =
    LinkAction.valueOf(getConfigString(json, key).uppercase())
