/*
 * Loads the app configuration from a JSON object or a JSON asset file, parses it, then tries to
 * download a remote config from the URL the local one names. It passes whichever of the two has
 * the higher version to the caller's callback and then to each entry in listeners. Both getConfig
 * overloads launch a coroutine on the main dispatcher and funnel into loadConfig, which parses and
 * fetches on the IO dispatcher. fetchRemoteConfig blocks and throws on failure, and loadConfig
 * turns any such exception into a fallback to the local config.
 */
package app.config3

import android.content.Context
import app.browser.assets.AssetsLoader
import app.browser.links.emptyString
import app.browser.links.forEachSafe
import app.config.model.AppConfig
import app.config.parser.ConfigParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.File
import java.io.IOException

class ConfigManager(private val context: Context, private val assetsLoader: AssetsLoader) : ConfigLoader {
    private val listeners = mutableListOf<((AppConfig) -> Unit)>()

    override fun getConfig(config: JsonObject, listener: ((AppConfig) -> Unit)) {
        GlobalScope.launch(Dispatchers.Main) { loadConfig(config, listener) }
    }

    override fun getConfig(filename: String, listener: (AppConfig) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            val asset = assetsLoader.getJsonFromAssets(filename = filename)
            val rawConfig = JsonParser().parse(asset).asJsonObject
            loadConfig(rawConfig = rawConfig, configFetched = listener)
        }
    }

    /**
     * Blocks the calling thread, so it must run off the main thread as loadConfig does. It throws
     * IOException for a non-2xx status or a missing body, and errors from parsing the text reach
     * the caller.
     */
    fun fetchRemoteConfig(remoteConfigUrl: String): AppConfig {
        val request = Request.Builder()
            .url(remoteConfigUrl)
            .header("User-Agent", emptyString)
            .build()

        // 1024 * 1024 = 1,048,576 bytes. Each call builds a new Cache and client over the same
        // config-cache directory in the app's cache folder.
        val cacheSize = 1024 * 1024.toLong() // 1 MB
        val responseCache = Cache(File(context.cacheDir, "config-cache"), cacheSize)

        val client = OkHttpClient.Builder()
            .addInterceptor(NetworkInterceptor())
            .cache(responseCache)
            .build()

        val response = client.newCall(request).execute()

        // The body is read here, before the status check, because an OkHttp response body can be
        // consumed only once.
        val text = response.body?.string()
        // Any status outside 200..299, such as 404 or 500, counts as failure.
        if (response.code !in 200..299 || response.body == null) {
            throw IOException("ConfigManager - Request for remote config failed")
        }

        val rawConfig = JsonParser().parse(text).asJsonObject
        return ConfigParser.parseConfig(rawConfig)
    }

    suspend fun loadConfig(rawConfig: JsonObject, configFetched: ((AppConfig) -> Unit)) {
        val localConfig = withContext (Dispatchers.IO) { ConfigParser.parseConfig(rawConfig) }

        val actualConfig = withContext (Dispatchers.IO) {
            val remoteConfig = try { fetchRemoteConfig(localConfig.remoteUrl) }
            catch (e: Exception) {
                Timber.d("ConfigManager - Parsing remote config failed with $e")
                null
            }

            // The remote config wins only if it is strictly newer. For example, local 3 and remote
            // 4 uses remote, while remote 3 or a failed fetch keeps local.
            if (remoteConfig != null && (localConfig.version < remoteConfig.version)) {
                Timber.d("ConfigManager - Using remote config")
                remoteConfig
            } else {
                Timber.d("ConfigManager - Using local config")
                localConfig
            }
        }

        // After withContext returns this runs on the launching context, which is the main thread
        // when reached through getConfig.
        configFetched.invoke(actualConfig)
        listeners.forEachSafe { it.invoke(actualConfig) }
    }
}
