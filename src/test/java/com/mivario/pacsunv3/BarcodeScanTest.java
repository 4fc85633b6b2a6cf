/*
 * Checks barcode scans started from the home section's corner button and from a page's fa_barcode
 * bridge, with the home web view's last URL as the outcome. answerScan plays the scanner: it takes
 * the next activity the main activity started for a result and delivers a result back. Since each
 * answer consumes one started intent, the scans must be answered in the order they were started.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.screen.barcode.BarcodeJsInterface;
import app.web.section.WebSectionView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.july.pacsun.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BarcodeScanTest {
    private AppStart app;

    @After
    public void stop() {
        app.stop();
    }

    /** Answers the scan the activity started, as the scanner would, and returns what it started. */
    private Intent answerScan(int resultCode, String contents) {
        ShadowActivity activity = shadowOf(app.activity);
        // Removes the started intent from the queue, so each call answers one scan.
        ShadowActivity.IntentForResult scan = activity.getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        Intent result = new Intent();
        // Null contents give an empty result, as a cancelled scan returns.
        if (contents != null) {
            result.putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        }
        activity.receiveResult(scan.intent, resultCode, result);
        return scan.intent;
    }

    @Test
    public void aScanFromTheHomeButtonOrThePageLoadsItsPatternWithTheValue() throws Exception {
        app = new AppStart();
        // the config loads in the background
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        WebSectionView home = (WebSectionView) app.activity.presenter.sections.get(0);
        WebView web = home.webView;

        // config.json's barcode_scanner feature: a button in the bottom right corner
        ViewGroup corner = home.getRootView().findViewById(R.id.feature_container_bottom_right);
        corner.getChildAt(0).performClick();
        // peek leaves the intent queued for answerScan to take later.
        Intent scan = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // the scanner, started without the camera permission, asks for it first
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        // Clears the scanner's own queue; answerScan reads the main activity's.
        shadowOf(scanner).getNextStartedActivityForResult(); // the system's permission request
        answerScan(Activity.RESULT_OK, "012345");
        // The button's URL pattern took the scanned value 012345.
        assertEquals("https://shop.example/search?q=012345", shadowOf(web).getLastLoadedUrl());

        // a page's fa_barcode.scan: a cancelled scan loads nothing; the value is url-encoded
        BarcodeJsInterface page = (BarcodeJsInterface) shadowOf(web).getJavascriptInterface("fa_barcode");
        // Called on its own thread, as a page's call would come; join makes sure the scan was
        // started before it is answered.
        Thread bridge = new Thread(() -> page.scan("https://shop.example/item/%@?from=scan"));
        bridge.start();
        bridge.join();
        answerScan(Activity.RESULT_CANCELED, null);
        // A cancelled scan leaves the last URL in place.
        assertEquals("https://shop.example/search?q=012345", shadowOf(web).getLastLoadedUrl());
        page.scan("https://shop.example/item/%@?from=scan");
        Intent request = answerScan(Activity.RESULT_OK, "AB 12/3");
        // The value replaces %@ URL-encoded: the space becomes %20 and the slash %2F.
        assertEquals("https://shop.example/item/AB%2012%2F3?from=scan", shadowOf(web).getLastLoadedUrl());
        // a result that no pending scan asked for is ignored
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9"));
        assertEquals("https://shop.example/item/AB%2012%2F3?from=scan", shadowOf(web).getLastLoadedUrl());
    }
}
