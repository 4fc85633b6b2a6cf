/*
 * Exposes a profile-picture picker to page JavaScript: openGallery shows a dialog listing take
 * photo, gallery and cancel, and ProfilePictureClickListener acts on the choice by reading this
 * object's labels, options and activity.
 */
package app.bridge;

import android.app.AlertDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.login.js.provider.StringSupplier;

import com.mivario.pacsunv3.MainActivity;
import com.july.pacsun.R;

/**
 * JS bridge that supplies and implements support for load a profile picture.
 */
public final class ProfilePictureDialog implements StringSupplier {
    public MainActivity activity;

    public String cancelLabel;

    public String galleryLabel;

    public String[] options;

    public String takePhotoLabel;

    public ProfilePictureDialog(MainActivity mainActivity) {
        // Empty defaults are set first and then overwritten with the resource strings below.
        this.takePhotoLabel = "";
        this.galleryLabel = "";
        this.cancelLabel = "";
        this.options = new String[0];

        this.activity = mainActivity;
        this.takePhotoLabel = mainActivity.getString(R.string.profile_picture_take_photo);
        this.galleryLabel = mainActivity.getString(R.string.profile_picture_choose_from_gallery);
        this.cancelLabel = mainActivity.getString(R.string.profile_picture_cancel);
        // The array order fixes the item positions, take photo 0, gallery 1, cancel 2, that the
        // click listener looks up by the tapped index.
        this.options = new String[]{this.takePhotoLabel, this.galleryLabel, this.cancelLabel};
    }

    @Override // app.login.js.provider.StringSupplier
    public String get() {
        // Fixed identifier this bridge supplies through StringSupplier.
        return "profilePicture";
    }

    @JavascriptInterface
    public final void openGallery() {
        Log.i("MainActivity", "openGallery");
        // JavaScript calls this on the web view's bridge thread; the dialog is built on the UI thread.
        this.activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            MainActivity mainActivity = this.activity;
            builder.setTitle(mainActivity != null ? mainActivity.getString(R.string.profile_picture_add_photo) : null);
            builder.setItems(options, new ProfilePictureClickListener(this));
            builder.show();
        });
    }
}
