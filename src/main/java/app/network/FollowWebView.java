/*
 * A WebView for campaign pages that exposes native bridge objects to JavaScript and sends links
 * away from the view when they shouldn't load inside it. The constructor registers the bridges and
 * installs FollowChromeClient and FollowWebViewClient. The client calls injectJavascript on every
 * page start and finish to link the bridges into the FollowAnalytics object. The safe-area fields
 * are written by the insets listener and read into the page by injectJavascript, so a page sees
 * the values from the most recent insets dispatch, or zeros before the first one. URL handling in
 * handleUrl and the chrome client both go through the static openUrl.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import app.analytics.util.Logger;
import app.campaigns.content.Campaign;
import app.jsbridge.CampaignBridge;
import app.jsbridge.CampaignHost;
import app.jsbridge.InAppBridge;
import app.jsbridge.NotificationBridge;
import app.jsbridge.SdkBridge;
import app.jsbridge.UserAttributeBridge;

import java.util.Objects;

public class FollowWebView extends WebView {

    /**
     * Stays null when no CampaignHost is given, and every later use checks for that.
     */
    public CampaignBridge campaign;
    public int safeAreaInsetTop;
    public int safeAreaInsetBottom;
    public int safeAreaInsetLeft;
    public int safeAreaInsetRight;

    /**
     * Shared by FollowChromeClient for page console output and by openUrl for failures.
     */
    public static final Logger logger = new Logger(FollowWebView.class);

    /**
     * demoMode is only passed on to the CampaignBridge, so it has no effect when campaignHost is
     * null.
     */
    public FollowWebView(Context context, CampaignHost campaignHost, boolean demoMode) {
        super(context);

        if (campaignHost != null) {
            campaign = new CampaignBridge(campaignHost, demoMode);
        }

        SdkBridge sdk = new SdkBridge();
        InAppBridge inApp = new InAppBridge();
        NotificationBridge push = new NotificationBridge();
        UserAttributeBridge userAttributes = new UserAttributeBridge();

        // JavaScript must be on for the added interfaces and for injectJavascript's
        // evaluateJavascript to do anything.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setSupportMultipleWindows(true);

        addJavascriptInterface(sdk, "FollowAnalytics");
        addJavascriptInterface(inApp, "InApp");
        addJavascriptInterface(push, "Push");
        addJavascriptInterface(userAttributes, "UserAttributes");

        // A second, separate SdkBridge instance is registered under this name, so it shares no
        // state with the one exposed as "FollowAnalytics".
        addJavascriptInterface(new SdkBridge(), "FADorbeVex");

        if (campaign != null) {
            addJavascriptInterface(campaign, "CurrentCampaign");
            // In-app template pages may start media without a tap, while every other page keeps
            // the WebView default.
            if(campaign.getCampaign().equals(Campaign.Type.IN_APP_TEMPLATE)) {
                getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
        }

        setWebChromeClient(new FollowChromeClient(this));
        setWebViewClient(new FollowWebViewClient(this));

        // Display cutouts are read only on API 28 and above, so on older devices the inset fields
        // stay 0.
        if (Build.VERSION.SDK_INT >= 28) {
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    // Without a cutout the fields keep their previous values rather than being
                    // reset to 0.
                    if(windowInsets.getDisplayCutout() != null) {
                        safeAreaInsetTop = windowInsets.getDisplayCutout().getSafeInsetTop();
                        safeAreaInsetBottom = windowInsets.getDisplayCutout().getSafeInsetBottom();
                        safeAreaInsetLeft = windowInsets.getDisplayCutout().getSafeInsetLeft();
                        safeAreaInsetRight = windowInsets.getDisplayCutout().getSafeInsetRight();
                    }
                    // Handing the insets back to the view's own handler keeps the normal insets
                    // behaviour after the cutout values are recorded.
                    return FollowWebView.this.onApplyWindowInsets(windowInsets);
                }
            });
        }
    }

    // Links the registered bridges into the FollowAnalytics JS object and publishes the safe area insets
    public static void injectJavascript(FollowWebView webView){
        // Fails before any field is read to build the script.
        Objects.requireNonNull(webView);
        // Each bridge link is guarded by typeof, so a missing interface is skipped. Date setters
        // pass epoch milliseconds: setDateOfBirth(new Date(0)) calls __setDateOfBirth(0), and a
        // non-Date value clears the attribute. setNumber and setBoolean clear only on null, so
        // undefined still reaches the native setter. A top inset of 80 is written as "top : 80,".
        String src =
                "if(typeof(InApp) !== 'undefined') {" +
                "  FollowAnalytics.InApp = InApp;" +
                "};" +
                "if(typeof(Push) !== 'undefined') {" +
                "  FollowAnalytics.Push = Push;" +
                "};" +
                "if(typeof(CurrentCampaign) !== 'undefined') {" +
                "  FollowAnalytics.CurrentCampaign = CurrentCampaign;" +
                "};" +
                "if(typeof(UserAttributes) !== 'undefined') {" +
                "  FollowAnalytics.UserAttributes = UserAttributes;" +
                "};" +

                "FollowAnalytics.Gender = { REMOVE:0, MALE:1, FEMALE:2, OTHER:3 };" +

                "FollowAnalytics.UserAttributes.setDateOfBirth = function(value){" +
                "  if(Object.prototype.toString.call(value) === '[object Date]'){" +
                "    FollowAnalytics.UserAttributes.__setDateOfBirth(value.getTime());" +
                "  } else {" +
                "    FollowAnalytics.UserAttributes.clear('date_of_birth');" +
                "  }" +
                "};" +

                "FollowAnalytics.UserAttributes.setDateTime = function(key,value){" +
                "  if(Object.prototype.toString.call(value) === '[object Date]'){" +
                "      FollowAnalytics.UserAttributes.__setDateTime(key,value.getTime());" +
                "  } else {" +
                "       FollowAnalytics.UserAttributes.clear(key);" +
                "  }" +
                "};" +

                "FollowAnalytics.UserAttributes.setDate = function(key,value){" +
                "  if(Object.prototype.toString.call(value) === '[object Date]'){" +
                "    FollowAnalytics.UserAttributes.__setDate(key,value.getTime());" +
                "  } else {" +
                "    FollowAnalytics.UserAttributes.clear(key);" +
                "  }" +
                "};" +
                "FollowAnalytics.UserAttributes.setNumber = function(key,value){" +
                "   if(Object.prototype.toString.call(value) === '[object Null]'){" +
                "       FollowAnalytics.UserAttributes.clear(key);" +
                "   } else {" +
                "        FollowAnalytics.UserAttributes.__setNumber(key, value);" +
                "  }" +
                "};" +
                "FollowAnalytics.UserAttributes.setBoolean = function(key,value){" +
                "   if(Object.prototype.toString.call(value) === '[object Null]'){" +
                "       FollowAnalytics.UserAttributes.clear(key);" +
                "   } else {" +
                "        FollowAnalytics.UserAttributes.__setBoolean(key, value);" +
                "  }" +
                "};" +

                "FollowAnalytics.View = {" +
                "    safeAreaInsets: {" +
                "       top : " + webView.safeAreaInsetTop +"," +
                "        bottom : " + webView.safeAreaInsetBottom+"," +
                "        left : " + webView.safeAreaInsetLeft+"," +
                "        right :" + webView.safeAreaInsetRight+"," +
                "    }" +
                "};";

        // The null callback means the script's result is discarded.
        webView.evaluateJavascript(src, null);
    }

    /**
     * Returns true only when the intent was handed to startActivityForResult without an exception.
     * Every failure is logged and reported as false.
     */
    public static boolean openUrl(Context context, String url){
        String error = null;

        try{
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            // Only an Activity can start the intent here. Any other context is turned into the
            // same logged failure path as a launch error, such as no app handling the URI.
            if(context instanceof Activity){
                ((Activity) context).startActivityForResult(intent, 100);
            } else {
                throw new Exception("context must be an Activity");
            }
        } catch(Exception e){
            error = e.getMessage();
        }

        if(error != null) {
            logger.log("Unable to open url " + url + " : " + error, 4);
            return false;
        }

        return true;
    }

    public static boolean openStore(Context context) {
        String packageName = context.getPackageName();
        boolean result;

        result = openUrl(context, "market://details?id=" + packageName);
        if (!result) {
            result = openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }

        return result;
    }

    /**
     * Returns true when the URL was handed to another activity, which stops the WebView from
     * loading it. Returns false when the WebView should load it itself.
     */
    public boolean handleUrl(Context context, String url){

        if(
                (
                        this.campaign != null &&
                        this.campaign.getCampaign().equals(Campaign.Type.IN_APP_TEMPLATE)
                ) ||
                !url.startsWith("http") ||
                // A page of another site opens outside the view, away from the bridges.
                getUrl() == null || !Objects.equals(Uri.parse(url).getHost(), Uri.parse(getUrl()).getHost())
        ) {
            // If openUrl fails this returns false, so the WebView then tries to load the URL
            // itself.
            return FollowWebView.openUrl(context, url);
        }
        return false;
    }
}
