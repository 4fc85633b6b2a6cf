/*
 * Parses config.json from the assets once, in the constructor. It exposes the parsed object
 * through a static instance for direct key lookups.
 */
package app.webview.config;

import app.browser.assets.AssetsLoader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Answers the app's own keys of the configuration file (urlLogin, endpoints, ...), which the
 * section model leaves out. Koin creates the one instance when the application starts.
 */
public final class ConfigManager {
    public static ConfigManager instance;

    public final JsonObject config;

    public ConfigManager(AssetsLoader assetsLoader) {
        this.config = JsonParser.parseString(assetsLoader.getJsonFromAssets("config.json")).getAsJsonObject();
        // instance is set last, after parsing. If parsing throws, the field keeps its earlier
        // value.
        instance = this;
    }

    /**
     * Null when the configuration has no such key.
     */
    public JsonElement findValue(String key) {
        return config.get(key);
    }
}
