/*
 * Tests how a page's profile picture request becomes a saved and displayed picture, running the
 * whole app under Robolectric with native graphics so images are really encoded, decoded and
 * rotated. Each test first calls choose, which invokes the page's JavaScript bridge and taps an
 * item in the resulting dialog. It then answers the activity result the app waits for: a gallery
 * pick, a permission request or a camera capture. Finally shownPicture reads the base64 PNG kept
 * in the activity's private preferences and checks that the page's last evaluated script put it
 * into the #profileId image.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import app.bridge.ProfilePictureDialog;
import app.web.section.WebSectionView;

import com.july.pacsun.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureTest {
    /**
     * The running app, created anew for each test and stopped after it so that no app state
     * carries over.
     */
    private AppStart app;
    /**
     * The shadow of the app's activity, which records started activities and requested permissions
     * so the tests can answer them.
     */
    private ShadowActivity activity;

    @Before
    public void start() throws Exception {
        app = new AppStart();
        // the config loads in the background
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        // This is taken only after the sections exist, so the activity it wraps is the one the
        // tests use.
        activity = shadowOf(app.activity);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** A page's profilePicture.openGallery(), on the web view's bridge thread, then a tap on the item. */
    private void choose(String item) throws InterruptedException {
        WebSectionView section = (WebSectionView) app.activity.presenter.sections.get(0);
        ProfilePictureDialog bridge = (ProfilePictureDialog) shadowOf(section.webView).getJavascriptInterface("profilePicture");
        // A web view calls its JavaScript interfaces on a thread of its own and not on the main
        // thread, so the call is made from a separate thread; join makes sure the call has
        // finished before the dialog is looked for.
        Thread page = new Thread(bridge::openGallery);
        page.start();
        page.join();
        // Running the main looper lets the dialog that the bridge call posted actually show.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The label must match a dialog item exactly, because the item is found by its text and
        // not by its position.
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
        shadowOf(dialog).clickOnItem(index);
    }

    /** An image file the test makes, as a gallery or a camera holds one. */
    private File image(int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("picture", ".img", app.activity.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 only affects JPEG output, because PNG compression ignores it.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private String savedPicture() {
        // Returns null until a picture has been saved, which is how a cancelled pick is detected.
        return app.activity.getPreferences(Activity.MODE_PRIVATE).getString("profilePicture", null);
    }

    /** The saved picture's size, and that section 0's page was given it as the #profileId image. */
    private String shownPicture() {
        String saved = savedPicture();
        WebSectionView home = (WebSectionView) app.activity.presenter.sections.get(0);
        // This check relies on the picture script being the last one evaluated on section 0's web
        // view, so any later script evaluated on that view would make it fail.
        assertTrue(shadowOf(home.webView).getLastEvaluatedJavascript().contains(
                "getElementById('profileId');image.setAttribute('src', 'data:image/png;base64," + saved + "')"));
        byte[] png = Base64.decode(saved, Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        return picture.getWidth() + "x" + picture.getHeight();
    }

    @Test
    public void aGalleryImageBecomesTheProfilePicture() throws Exception {
        // a cancelled pick saves nothing
        choose("Choose from gallery");
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        // The app starts a chooser, and the GET_CONTENT request is the intent wrapped inside it.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        activity.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(savedPicture());

        choose("Choose from gallery");
        pick = activity.getNextStartedActivityForResult();
        // A FileProvider content URI makes the app read the file through its content resolver,
        // just as it would read an item picked from a real gallery.
        Uri picked = FileProvider.getUriForFile(app.activity, "com.july.pacsun.fileprovider",
                image(300, 150, Bitmap.CompressFormat.PNG));
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A 300x150 source is saved at 100x50, so the 2:1 shape of the image is kept.
        assertEquals("100x50", shownPicture());
    }

    /** Answers the system's permission dialog for the camera. */
    private void answerPermission(int result) {
        // The permission request arrives as an activity started for a result, and it is answered
        // through that activity's result.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(Manifest.permission.CAMERA, activity.getLastRequestedPermission().requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted on the application before the result is delivered, so that
            // any later permission check by the app agrees with the answer.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // These two extras are the names and grant results that the androidx permission-request
        // result contract reads from the result intent.
        activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void theCameraAsksForItsPermissionAndItsPhotoIsTurnedUpright() throws Exception {
        // The device is made to report a camera.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        // denied: the dialog that leads to the app's settings
        choose("Take photo");
        answerPermission(PackageManager.PERMISSION_DENIED);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.camera_permission), shadowOf(denied).getMessage());
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A dialog button's click is delivered through a handler message, so the looper has to run
        // before the settings activity is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = activity.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.july.pacsun", settings.getDataString());

        // granted: the camera writes a landscape photo, its EXIF data saying it was taken upright
        choose("Take photo");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult capture = activity.getNextStartedActivityForResult();
        File photo = image(300, 150, Bitmap.CompressFormat.JPEG);
        // The orientation tag is written after the image is compressed, because compressing the
        // bitmap writes no EXIF data and saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A camera writes its photo to the EXTRA_OUTPUT URI the app gave it, so the test copies
        // the file there and returns no result data.
        try (OutputStream out = app.activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        activity.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Rotating the 300x150 photo by 90 degrees gives a 150x300 portrait image, and the
        // expected 100x200 keeps that 1:2 shape.
        assertEquals("100x200", shownPicture());
    }
}
