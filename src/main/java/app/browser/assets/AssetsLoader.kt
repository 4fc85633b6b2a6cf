/*
 * Loads an asset file as text.
 */
package app.browser.assets

import android.content.Context

/**
 * Reads text files shipped in the app's assets.
 */
class AssetsLoader(private val context: Context) {
    /**
     * Reads the whole file as UTF-8 and closes the stream; a missing asset throws from open.
     */
    fun getJsonFromAssets(filename: String): String =
        context.assets.open(filename).bufferedReader().use { it.readText() }
}
