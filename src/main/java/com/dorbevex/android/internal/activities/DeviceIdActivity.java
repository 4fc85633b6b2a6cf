/*
 * Builds a screen in code that shows the SDK device ID and lets the user register a device ID
 * taken from the launching URI, copy the SDK ID to the clipboard, or relaunch the app. The
 * register button opens a progress dialog and starts RegisterDeviceTask, whose doInBackground
 * sends the request on a worker thread and whose onPostExecute writes the outcome to statusText on
 * the UI thread and closes the dialog. Cancelling the dialog reaches onCancel, which cancels the
 * task. The task's sdk field is set only through onChanged, and doInBackground reads it once
 * AnalyticsBridge.sendEvent(this) reports the SDK as initialized. deviceId survives recreation
 * under the "token" key.
 */
package com.dorbevex.android.internal.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.FollowAnalytics;
import app.config.SettingsListener;
import app.util.text.StringUtils;
import app.host.main.AnalyticsBridge;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.analytics2.UrlManager;
import app.net.DeviceRegistrationRequest;
import app.net.RemoteService;
import app.net.RequestPayload;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("setText")
public class DeviceIdActivity extends Activity implements DialogInterface.OnCancelListener {

    /**
     * Default for a missing "errorId", so a failure without that key takes the prefixed-message
     * branch.
     */
    public static final int NO_ERROR = 0;

    /**
     * Created on each accepted register click and closed in onPostExecute; its cancel goes to
     * onCancel.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the most recently started task, the one onCancel cancels.
     */
    public RegisterDeviceTask registerTask;
    /**
     * Starts empty and is filled only by onPostExecute with the registration outcome.
     */
    public TextView statusText;
    /**
     * The ID that is sent for registration, which is not the SDK ID shown on screen; it is "" when
     * there is no URI or no user info, and an empty value blocks registration.
     */
    public String deviceId;

        /**
         * Raw AsyncTask: the parameter is a String[] with the device ID at index 0, and the result
         * is a JSONObject or null.
         */
        public class RegisterDeviceTask extends AsyncTask implements SettingsListener {

                /**
                 * Assigned only in onChanged.
                 */
                public RemoteService sdk;
                @Override
                public void onPostExecute(Object object) {
                    // A null result means the SDK was not initialized or no response payload came
                    // back.
                    JSONObject jsonResponse = (JSONObject) object;
                    super.onPostExecute(jsonResponse);
                    if(jsonResponse != null){
                        // A missing "success" key counts as failure.
                        if(jsonResponse.optBoolean("success", false)){
                            try {
                                // Any missing "result", "device" or "name" throws JSONException,
                                // which falls back to the plain success text.
                                final JSONObject registerResult = jsonResponse.getJSONObject("result");
                                statusText.setText("Your device is successfully registered under the name: \n\n " +
                                        registerResult.getJSONObject("device").getString("name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                statusText.setText("Your device is successfully registered !");
                            }

                        }else{
                            statusText.setTextColor(Color.RED);
                            // Example: with no "errorId" the value is 0, so the text becomes the
                            // prefix followed by "error_message", or the prefix alone when that
                            // key is missing too.
                            final int errorId = jsonResponse.optInt("errorId", NO_ERROR);
                            // Only code 3 shows the server message as is, without the prefix.
                            if(errorId == 3){
                                statusText.setText(jsonResponse.optString("error_message"));
                            }else{
                                statusText.setText(StringUtils.startBuilder(" An error occurred when registering your device id :")
                                        .append(jsonResponse.optString("error_message")).toString());
                            }
                        }
                    }else{
                        statusText.setTextColor(Color.RED);
                        statusText.setText("Could not connect to the server to register the device. Check your connection and the status initialization of FollowAnalytics SDK.");
                    }
                    // Reached on every outcome; after the task is cancelled, AsyncTask calls
                    // onCancelled instead, and the cancelled dialog has already closed itself.
                    progressDialog.dismiss();
                }

                @Override
                public Object doInBackground(Object[] objects) {
                    // The cast holds because onClick hands a String[] to execute, and Java passes
                    // it as the varargs array itself.
                    final String[] strings = (String[]) objects;
                    // False here returns null, which onPostExecute turns into the connection
                    // message.
                    final boolean initialized = AnalyticsBridge.sendEvent(this);
                    if (!initialized) {
                        Log.d(RegisterDeviceTask.class.getName(), "FollowAnalytics SDK not initialized...");
                        return null;
                    }
                    final RemoteService remoteService = sdk;
                    final FollowAnalytics.Environment2 credentials = remoteService.environment;
                    final UrlManager urlManager = remoteService.urlManager;
                    final String hostSuffix = urlManager.getEnvironmentSuffix();
                    final String domain = urlManager.getDomainPrefix();
                    final URL url = urlManager.toUrl(urlManager.protocol + "://api" + hostSuffix + domain + "/api/user_test_devices/register_device_id");
                    final DeviceRegistrationRequest request = new DeviceRegistrationRequest(credentials, strings[0], url);
                    final RequestPayload response = remoteService.requester.sendRequest(request);
                    JSONObject result = null;
                    // A null response leaves the result null.
                    if (response != null) {
                        result = (JSONObject) response.payload;
                    }
                    return result;
                }

                @Override
                public void onChanged(AnalyticsCore instances) {
                    // Keeps only the remote service, whose environment, URL manager and requester
                    // doInBackground uses.
                    sdk = instances.remoteService;
                }
            }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole layout is built in code with no layout resource: a vertical, centred column.
        LinearLayout mainLayout = new LinearLayout(DeviceIdActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(50, 50, 50, 50);
        mainLayout.setGravity(Gravity.CENTER);

        this.statusText = new TextView(this);
        this.statusText.setTextSize(18);
        LinearLayout.LayoutParams layoutText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutText.setMargins(0, 100, 0, 100);
        this.statusText.setLayoutParams(layoutText);
        this.statusText.setGravity(Gravity.CENTER);

        final TextView deviceIdText = new TextView(DeviceIdActivity.this);
        deviceIdText.setTextSize(24);
        deviceIdText.setTextColor(Color.parseColor("#f05841"));
        LinearLayout.LayoutParams layoutDeviceId = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutDeviceId.setMargins(0, 100, 0, 100);
        deviceIdText.setLayoutParams(layoutDeviceId);
        deviceIdText.setGravity(Gravity.CENTER);
        // Shows the ID from SdkState, which is what the copy button copies, not the deviceId field
        // that gets registered.
        deviceIdText.setText("Device ID : \n\n\n " + SdkState.getDeviceId());
        deviceIdText.setTextIsSelectable(true);

        try {
            final Uri uri = this.getIntent().getData();
            if (uri != null) {
                final String userInfo = uri.getUserInfo();
                if (userInfo != null) {
                    // Keeps the text before the first "@": "abc@host" and "abc" both give "abc",
                    // while "@host" gives "", which blocks registration.
                    deviceId = userInfo.split("@")[0];
                } else {
                    deviceId = "";
                }
            } else {
                deviceId = "";
            }
        } catch (final Exception e) {
            // the previous value is kept
        }

        Button btnValidate = new Button(DeviceIdActivity.this);
        LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutButton.setMargins(0, 100, 0, 100);
        btnValidate.setTextSize(20);
        btnValidate.setText("Register my device Id");
        btnValidate.setLayoutParams(layoutButton);
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty ID shows a toast and sends nothing.
                if(TextUtils.isEmpty(deviceId)){
                    Toast.makeText(DeviceIdActivity.this, "Unknown error occurred", Toast.LENGTH_LONG).show();
                }else{
                    // Indeterminate and cancelable; cancelling reaches onCancel through the
                    // listener set next.
                    progressDialog = ProgressDialog.show(DeviceIdActivity.this, "Device registration", " Waiting", true);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(DeviceIdActivity.this);
                    registerTask = new RegisterDeviceTask();
                    registerTask.execute(new String[]{deviceId});
                }
            }
        });

        Button btnCopy = new Button(DeviceIdActivity.this);
        btnCopy.setTextSize(20);
        btnCopy.setText("Copy in clipboard");
        LinearLayout.LayoutParams layoutCopyButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutCopyButton.setMargins(0, 100, 0, 100);
        btnCopy.setLayoutParams(layoutCopyButton);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Label and text are both the SDK ID; with a null clipboard service nothing is
                // copied and no toast is shown.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(SdkState.getDeviceId(), SdkState.getDeviceId()));
                    Toast.makeText(v.getContext(), "Device Id copied", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnDismiss = new Button(DeviceIdActivity.this);
        LinearLayout.LayoutParams dismissButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dismissButton.setMargins(0, 100, 0, 100);
        btnDismiss.setTextSize(20);
        btnDismiss.setText("Dismiss");
        btnDismiss.setLayoutParams(dismissButton);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app's own launch intent; the three flags start it on a fresh task and clear
                // the old one, and a null intent does nothing.
                Intent i = v.getContext().getPackageManager()
                        .getLaunchIntentForPackage(v.getContext().getPackageName());
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    v.getContext().startActivity(i);
                }
            }
        });


        // The views are stacked top to bottom in the order they are added here.
        mainLayout.addView(this.statusText);
        mainLayout.addView(deviceIdText);
        mainLayout.addView(btnValidate);
        mainLayout.addView(btnCopy);
        mainLayout.addView(btnDismiss);

        this.setContentView(mainLayout);
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) may interrupt the worker thread, and onPostExecute is then not run.
        this.registerTask.cancel(true);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the saved value replaces the one just parsed from the intent.
        this.deviceId = savedInstanceState.getString("token");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("token", this.deviceId);
        super.onSaveInstanceState(outState);
    }
}
