/*
 * Serves a configuration body over HTTPS for the app to fetch, with a status and body that a test
 * can change while the server runs. The server is bound to whatever address the shop host resolves
 * to, on port 443, and it answers a single path. Both fields are volatile because the server's
 * handler threads read them while the test thread may write them. The static helpers build
 * configuration JSON by concatenating strings.
 */
package com.mivario.pacsunv3;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * The remote copy of the app configuration, served where the bundled config's remote_url leads
 * (https://shop.example/app/config.json: stubs/tracking/hosts maps the host to this machine, and
 * the replacement certificate names it). Started before the app, a config with a higher version
 * than the bundled one (1) is the one the app starts with: the way a test gives the app another
 * config.
 */
final class RemoteConfig {
    static final String URL = "https://shop.example/app/config.json";

    final HttpsServer server;
    volatile int status = 200;
    volatile String body;

    RemoteConfig(String body) throws IOException, GeneralSecurityException {
        this.body = body;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("shop.example"), 443), 0);
        // The server's TLS setup comes from the JVM's default SSL context.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        // The body is read on every request, so assigning a new body affects the next fetch, and
        // the length sent is the UTF-8 byte count rather than the character count.
        server.createContext("/app/config.json", exchange -> {
            byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
            // Whatever status is set is sent, and the body is written after it, even for error
            // statuses.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * A config of this version with these sections, under a tab bar style that the tab bar needs.
     */
    static String config(int version, String... sections) {
        // Each section must already be JSON text, such as the output of section(...); for example,
        // config(2, section("Home", "home")) holds one section and a version above the bundled 1.
        return "{\"version\": " + version + ", \"tab_bar\": {\"background_color\": \"#FFFFFF\","
                + " \"accent_color\": \"#0A7F3F\", \"inactive_color\": \"#8A8A8A\","
                + " \"notification_background_color\": \"#D0021B\", \"title_text_size\": 12, \"divider_color\": \"#DDDDDD\"},"
                + " \"sections\": [" + String.join(", ", sections) + "]}";
    }

    static String section(String title, String path) {
        // The defaults are an empty web_content object and an empty features array.
        return section(title, path, "{}", "[]");
    }

    /**
     * A url section with a tab title and icon, whose url is the shop's path.
     */
    static String section(String title, String path, String webContent, String features) {
        // The title is used both as the tab title and as the icon's file name, and webContent and
        // features are inserted as raw JSON.
        return "{\"title\": \"" + title + "\", \"type\": \"url\", \"url\": \"https://shop.example/" + path + "\","
                + " \"image\": \"https://shop.example/app/icons/" + title + ".png\","
                + " \"loading_percentage_before_show\": 80, \"allow_scroll_while_loading\": true,"
                + " \"show_transition_loader\": false, \"prevent_zooming\": false,"
                + " \"navigation_bar_buttons\": {\"left_buttons\": [], \"right_buttons\": []},"
                + " \"web_content\": " + webContent + ", \"features\": " + features + "}";
    }
}
