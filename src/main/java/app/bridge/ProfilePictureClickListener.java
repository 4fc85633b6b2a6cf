/*
 * Acts on a profile-picture dialog choice by matching the tapped item's text against the dialog's
 * labels: take photo checks camera permission or launches the camera, gallery opens an image
 * chooser, cancel closes the dialog.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivario.pacsunv3.MainActivity;

import java.util.Objects;

public final class ProfilePictureClickListener implements DialogInterface.OnClickListener {
    public final ProfilePictureDialog owner;

    public ProfilePictureClickListener(ProfilePictureDialog profilePictureDialog) {
        this.owner = profilePictureDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which indexes the same options array the dialog passed to setItems; matching is by text,
        // so if two labels were equal the earlier branch would win.
        if (Objects.equals(this.owner.options[which], this.owner.takePhotoLabel)) {
            MainActivity mainActivity = this.owner.activity;
            if (mainActivity != null) {
                int permissionState = ContextCompat.checkSelfPermission(mainActivity, "android.permission.CAMERA");
                // 0 is PERMISSION_GRANTED; otherwise the request is recorded in "MyPref" and the
                // permission result returns to the activity with request code 997, not to this
                // listener.
                if (permissionState != 0) {
                    mainActivity.getSharedPreferences("MyPref", 0).edit().putBoolean("permission_requested", true).apply();
                    ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.CAMERA"}, 997);
                } else if (mainActivity != null) {
                    mainActivity.launchCamera();
                }
            }
        } else if (Objects.equals(this.owner.options[which], this.owner.galleryLabel)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            MainActivity mainActivity = this.owner.activity;
            if (mainActivity != null) {
                // The picked image returns to the activity's onActivityResult with request code
                // 999.
                mainActivity.startActivityForResult(Intent.createChooser(intent, this.owner.galleryLabel), 999);
            }
        } else if (Objects.equals(this.owner.options[which], this.owner.cancelLabel)) {
            dialogInterface.dismiss();
        }
    }
}
