/*
 * Launches the app with stubbed backends, lets it run for 11000 ms, and prints a summary of the
 * screen. The summary covers the splash state, the tab titles with the current one in brackets,
 * the starting and last loaded URL of each section, the nav bar title of the visible section, and
 * the overlay fragment. It then renders the window into a PNG and lists every request the
 * analytics and tracking stubs received. It makes no assertions, so it fails only when launching,
 * drawing or writing the file throws.
 */
package com.mivario.pacsunv3;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.login.view2.IconScreen;
import app.web.section.WebSectionView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.july.pacsun.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.GraphicsMode;

import stubs.analytics.AnalyticsBackend;
import stubs.tracking.TrackingServer;

/**
 * The start (README "Start"): launches the app, runs it for a while, prints what is on screen and
 * writes a picture of the window to target/start.png. It checks nothing; AppStartTest does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        AppStart app = new AppStart();
        app.run(11000);
        MainActivity activity = app.activity;

        ViewGroup splash = activity.findViewById(R.id.progress_container);
        System.out.println("== on screen");
        System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "dismissed"));
        AHBottomNavigation tabs = activity.findViewById(R.id.tabBar);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getItemsCount(); i++) {
            // The current tab is wrapped in brackets: three tabs with the second one current print
            // " A [B] C".
            titles.append(i == tabs.getCurrentItem() ? " [" : " ").append(tabs.getItem(i).getTitle(activity))
                    .append(i == tabs.getCurrentItem() ? "]" : "");
        }
        System.out.println("tabs:" + titles + (tabs.getVisibility() == View.VISIBLE ? "" : " (tab bar hidden)"));
        List<? extends IconScreen> sections = activity.presenter.sections;
        for (int i = 0; i < sections.size(); i++) {
            WebSectionView section = (WebSectionView) sections.get(i);
            System.out.println("section " + i + ": " + section.startingUrl + ", loaded: "
                    + shadowOf(section.webView).getLastLoadedUrl()
                    + (section.getRootView().getVisibility() == View.VISIBLE ? " (shown)" : ""));
            // Only the section whose root view is visible has its nav bar title printed.
            if (section.getRootView().getVisibility() == View.VISIBLE) {
                System.out.println("nav bar title: " + navBarTitle(section.getRootView().findViewById(R.id.navbar_container)));
            }
        }
        Fragment overlay = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        System.out.println("overlay: " + (overlay == null ? "none" : overlay.getClass().getSimpleName()));

        View window = activity.getWindow().getDecorView();
        // At xxhdpi one dp is 3 pixels, so the w360dp-h640dp screen is 360×3 by 640×3, which is
        // 1080 by 1920. Measuring and laying out with EXACTLY specs forces the decor view to that
        // size before it is drawn.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw produce real pixels in the bitmap.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: " + png.getAbsolutePath());

        System.out.println("== requests the analytics SDK's backend received");
        for (AnalyticsBackend.Received request : app.analytics.requests()) {
            System.out.println(request);
        }
        System.out.println("== requests the device-tracking server received");
        for (TrackingServer.Received request : app.tracking.received()) {
            // A request's event is printed only when it has one.
            System.out.println(request.method + " " + request.host + request.uri
                    + (request.event == null ? "" : "  event: " + request.event));
        }
        app.stop();
    }

    /**
     * Depth-first search in child order that returns the text of the first TextView it finds, even
     * an empty one, or null when the subtree holds none.
     */
    private static String navBarTitle(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String title = navBarTitle(((ViewGroup) view).getChildAt(i));
                if (title != null) {
                    return title;
                }
            }
        }
        return null;
    }
}
