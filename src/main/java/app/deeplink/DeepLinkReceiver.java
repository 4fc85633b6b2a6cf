/*
 * Receives AppsFlyer deep-link results for the application. A found link has its value and
 * deep_link_sub1 saved to "MyPref" with IS_DEEP_LINK_PROCESSED cleared, and DeepLinkNavigator then
 * runs against the application's main activity; other statuses are only logged.
 */
package app.deeplink;

import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.mivario.pacsunv3.MainActivity;
import com.mivario.pacsunv3.MainApplication;

public final class DeepLinkReceiver implements DeepLinkListener {
    public final MainApplication application;

    @Override // com.appsflyer.deeplink.DeepLinkListener
    public final void onDeepLinking(DeepLinkResult deepLinkResult) {
        Log.i(MainActivity.TAG, "buildNavigationUrlAndProcessDeepLink12");
        DeepLinkResult.Status status = deepLinkResult.getStatus();
        Log.d(MainActivity.TAG, "The DeepLink status is: " + status);
        if (status == DeepLinkResult.Status.FOUND) {
            Log.d(MainActivity.TAG, "Deep link found");
            DeepLink deepLink = deepLinkResult.getDeepLink();
            try {
                Log.d(MainActivity.TAG, "The DeepLink data is: " + deepLink);
                // String concatenation turns a null field into the text "null", which the
                // navigator treats like an empty value.
                String deepLinkValue = "" + deepLink.getDeepLinkValue();
                String deepLinkSub1 = "" + deepLink.getStringValue("deep_link_sub1");
                SharedPreferences sharedPreferences = this.application.getSharedPreferences("MyPref", 0);
                DeepLinkNavigator.sharedPreferences = sharedPreferences;
                DeepLinkNavigator.getSharedPreferences().edit().putString("ONE_LINK_VALUE", deepLinkValue).apply();
                DeepLinkNavigator.getSharedPreferences().edit().putString("ONE_LINK_SUB_1", deepLinkSub1).apply();
                // Clearing the flag after both values are stored makes the navigator treat this
                // link as new; apply updates the in-memory preferences at once, so the call below
                // reads these values.
                DeepLinkNavigator.getSharedPreferences().edit().putBoolean("IS_DEEP_LINK_PROCESSED", false).apply();
                DeepLinkNavigator.buildNavigationUrlAndProcessDeepLink(MainApplication.mainActivity);
            } catch (Exception unused) {
                Log.d(MainActivity.TAG, "DeepLink data came back null");
            }
        } else if (status == DeepLinkResult.Status.NOT_FOUND) {
            Log.d(MainActivity.TAG, "Deep link not found");
        } else {
            Log.d(MainActivity.TAG, "There was an error getting Deep Link data: " + deepLinkResult.getError());
        }
    }

    public DeepLinkReceiver(MainApplication application) {
        this.application = application;
    }
}
