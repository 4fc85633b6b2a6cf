/*
 * Shows the system biometric prompt when asked, unless the newest registered pending action is
 * enabled or the device is below API 28. On success it calls the caller's callback and then the
 * listener; on an error only the listener hears. Pending actions accumulate through addListener,
 * refresh trims them to the newest one, and handleLogin empties them.
 */
package app.biometrics;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import app.webview.callback.HasPendingAction;

import com.july.pacsun.R;
import com.mivario.mobile.framework.biometrics.BiometricsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the user's fingerprint or face with the system prompt (API 28 and above). The pages'
 * pending actions decide whether the prompt may show: the latest one added holds it back while
 * it reports enabled, until a login clears them.
 */
public final class BiometricsManager implements SyncScheduler {
    public final Context context;
    public final List<HasPendingAction> pendingActions = new ArrayList<>();
    public BiometricsListener listener;

    public BiometricsManager(Context context) {
        this.context = context;
    }

    @Override
    public void requestAuthentication(final BiometricsCallback callback) {
        // Only the newest pending action is asked; with none registered, the prompt is never held
        // back.
        boolean heldBack = !pendingActions.isEmpty() && pendingActions.get(pendingActions.size() - 1).isEnabled();
        // Below API 28 the call returns without telling the callback or the listener.
        if (heldBack || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // Callbacks run on the main executor, and the negative button's own click handler does
        // nothing.
        new BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.biometrics_title))
                .setNegativeButton(context.getString(R.string.js_negative), context.getMainExecutor(), (dialog, which) -> { })
                .build()
                .authenticate(new CancellationSignal(), context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // The caller's action runs before the listener is told.
                        callback.onAuthenticated();
                        notifyResult();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Errors, including the user cancelling, reach the listener but not the
                        // callback. A rejected attempt goes to the default onAuthenticationFailed,
                        // which does nothing, and the prompt keeps waiting.
                        notifyResult();
                    }
                });
    }

    public void notifyResult() {
        if (listener != null) {
            listener.onResult();
        }
    }

    @Override
    public void setListener(BiometricsListener listener) {
        this.listener = listener;
    }

    @Override
    public void addListener(HasPendingAction check) {
        // Actions are appended, so the newest sits at the end, where requestAuthentication reads
        // it.
        pendingActions.add(check);
    }

    @Override
    public void handleLogin() {
        // After a login nothing holds the prompt back until a new action is added.
        pendingActions.clear();
    }

    /**
     * Only the latest action counts, so the older ones are dropped.
     */
    @Override
    public void refresh() {
        if (pendingActions.size() > 1) {
            // Clearing the subList removes those items from the backing list: [a, b, c] becomes
            // [c].
            pendingActions.subList(0, pendingActions.size() - 1).clear();
        }
    }
}
