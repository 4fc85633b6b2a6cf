/*
 * Exposes two methods to JavaScript in a web view through @JavascriptInterface. handleToken queues
 * a WEBVIEW_TOKEN event that carries the token, and getMobileId returns the SDK's mobile id. Each
 * one is gated by a webviewIntegration tag checked through DeviceUtils.
 */
package app.events;

import android.webkit.JavascriptInterface;

import app.common.text.StateNames;
import app.config2.EventConfig;
import app.config2.EventType;
import app.event.TrackEvent;
import app.aldabex.client.ClientDispatcher;
import app.aldabex.client.SdkClient;
import app.network.DeviceUtils;

public class WebBridge {
    
    public WebBridge(WebViewHost host) {
        super();
    }
    
    @JavascriptInterface
    public void handleToken(String token) {
        
        if(DeviceUtils.isTagEnabled("webviewIntegration", "handleToken")) {
            ClientDispatcher.instance.queueEvent(new TrackEvent(EventType.WEBVIEW_TOKEN, token));
        }

    }

    @JavascriptInterface
    public String getMobileId() {
        try{
            // getMobileId never throws: it returns the id, or a string starting with "ERROR" that
            // tells a disabled tag, missing settings and a caught failure apart.
            if(DeviceUtils.isTagDisabled("webviewIntegration", "getMobileId")) return "ERROR:RTDisabled";
            EventConfig config = SdkClient.instance.getSettings();
            if(config != null) return config.mobileUid;
            // Settings are null here, so the reply is "ERROR:" followed by StateNames.nameOf of
            // the dispatcher's current state.
            return String.format("ERROR:%s", StateNames.nameOf(ClientDispatcher.instance.getState()));
        } catch (Throwable t){
            return "ERROR";
        }
    }

    public WebBridge() {
    }

}
