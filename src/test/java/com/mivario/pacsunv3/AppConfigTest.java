/*
 * Checks how the app chooses between its bundled config and a remote copy that RemoteConfig
 * serves. The first test launches the whole app against a remote config and reads the tab bar and
 * the first web section. The ConfigManager tests call getConfig directly with a local version-2
 * config whose remote_url points at RemoteConfig. They change the server's body and status between
 * loads. The last test checks that WebViewBridgeImpl replays its last config to a listener as it
 * is added and sends nothing after removal.
 */
package com.mivario.pacsunv3;

import static com.mivario.pacsunv3.RemoteConfig.config;
import static com.mivario.pacsunv3.RemoteConfig.section;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;

import app.browser.assets.AssetsLoader;
import app.config.model.AppConfig;
import app.config.parser.ConfigParser;
import app.config3.ConfigManager;
import app.web.section.WebSectionView;
import app.webview.state.ConfigListener;
import app.webview.state.WebViewBridgeImpl;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.july.pacsun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppConfigTest {
    /**
     * Null in tests that start no server, and after the offline step clears it.
     */
    private RemoteConfig remote;
    private AppStart app;

    @After
    public void stop() {
        if (remote != null) remote.stop();
        if (app != null) app.stop();
    }

    @Test
    public void aRemoteConfigWithAHigherVersionDrivesTheStart() throws Exception {
        remote = new RemoteConfig(config(2, section("Shoes", "shoes"), section("Bag", "cart")));
        app = new AppStart();
        // Sections appear only after the background config load ends.
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());

        AHBottomNavigation tabBar = app.activity.findViewById(R.id.tabBar);
        assertEquals(2, tabBar.getItemsCount());
        assertEquals("Shoes", tabBar.getItem(0).getTitle(app.activity));
        assertEquals("Bag", tabBar.getItem(1).getTitle(app.activity));
        assertEquals(Color.parseColor("#0A7F3F"), tabBar.getAccentColor());
        WebSectionView home = (WebSectionView) app.activity.presenter.sections.get(0);
        // The first section's path "shoes" is joined to the shop's base URL.
        assertEquals("https://shop.example/shoes", shadowOf(home.webView).getLastLoadedUrl());
    }

    // The local config, version 2, whose only section is Home
    private static JsonObject local() {
        JsonObject json = JsonParser.parseString(config(2, section("Home", ""))).getAsJsonObject();
        // Points the manager's remote fetch at the test server.
        json.addProperty("remote_url", RemoteConfig.URL);
        return json;
    }

    // The first section's title of the config that ConfigManager hands on
    private static String load(ConfigManager manager) throws InterruptedException {
        AtomicReference<AppConfig> loaded = new AtomicReference<>();
        // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
        manager.getConfig(local(), config -> {
            loaded.set(config);
            return Unit.INSTANCE;
        });
        // Up to 1000 rounds of 10 ms sleep plus a main-looper idle, about 10 s; if nothing
        // arrives, loaded.get() stays null and the next line throws NullPointerException.
        for (int i = 0; i < 1000 && loaded.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loaded.get().getSections().get(0).getTitle();
    }

    @Test
    @Config(application = Application.class)
    public void theRemoteCopyWinsOnlyWithAHigherVersion() throws Exception {
        ConfigManager manager = new ConfigManager(RuntimeEnvironment.getApplication(),
                new AssetsLoader(RuntimeEnvironment.getApplication()));
        remote = new RemoteConfig(config(3, section("Remote", "remote")));
        // Remote version 3 beats local version 2.
        assertEquals("Remote", load(manager));
        remote.body = config(2, section("Remote", "remote"));
        // Remote version 2 only equals the local version, so the local Home section wins.
        assertEquals("Home", load(manager));
    }

    @Test
    @Config(application = Application.class)
    public void aFailedFetchKeepsTheLocalConfigOrTheLastRemoteCopy() throws Exception {
        ConfigManager manager = new ConfigManager(RuntimeEnvironment.getApplication(),
                new AssetsLoader(RuntimeEnvironment.getApplication()));
        remote = new RemoteConfig("not a config");
        // An unparseable body leaves the local config.
        assertEquals("Home", load(manager));
        remote.status = 500;
        remote.body = config(3, section("Remote", "remote"));
        // Status 500 is ignored even though its body has a higher version.
        assertEquals("Home", load(manager));
        remote.status = 200;
        assertEquals("Remote", load(manager));
        // Offline, the copy last fetched still applies
        remote.stop();
        // Cleared so @After does not stop the server twice.
        remote = null;
        assertEquals("Remote", load(manager));
    }

    @Test
    public void aListenerAddedLaterGetsTheLastConfigAtOnce() {
        WebViewBridgeImpl bridge = new WebViewBridgeImpl();
        AppConfig config = ConfigParser.parseConfig(local());
        // Set before any listener exists, so the only delivery can be the replay on adding.
        bridge.setConfig(config);
        List<AppConfig> received = new ArrayList<>();
        ConfigListener listener = received::add;
        bridge.addConfigListener(listener);
        assertEquals(Collections.singletonList(config), received);
        bridge.removeConfigListener(listener);
        bridge.setConfig(config);
        // Still one: the removed listener missed the second setConfig.
        assertEquals(1, received.size());
    }
}
