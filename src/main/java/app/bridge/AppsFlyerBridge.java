/*
 * Forwards analytics events from page JavaScript to AppsFlyer: a JSON message names the event and
 * carries its parameters, which Gson turns into a map before logging against the held activity.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import app.login.js.provider.StringSupplier;

import com.appsflyer.AppsFlyerLib;
import com.mivario.pacsunv3.MainActivity;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppsFlyerBridge implements StringSupplier {
    public MainActivity activity;

    @JavascriptInterface
    public final void postMessage(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        String eventName = json.getString("event");
        String params = json.getString("params");
        Type type = new MapTypeToken().getType();
        Map map = new Gson().fromJson(params, type);
        AppsFlyerLib.getInstance().logEvent(this.activity, eventName, map);
    }

    @Override
    public String get() {
        return "appsFlyer";
    }

    public AppsFlyerBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
