/*
 * Wraps one shared AnalyticsCore, held in config, behind static calls. config must be set before
 * use: each top-level call first runs isInitialized, which logs and returns false when config is
 * null. setUserId writes the user attributes and the persisted customer id. It then changes the
 * session manager under that manager's lock, posting session-id tasks to the log processor's
 * handler. showInAppReview requests a Play review flow and launches it on the main thread from the
 * activity that was in the foreground when it was called. Nested types add a notification builder
 * that records title and text, a validated configuration holder and message interfaces.
 */
package app.analytics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.analytics2.ActionInfo;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.analytics.attributes.UserAttributes;
import app.analytics.util.Logger;
import app.analytics.log.ClearSessionIdTask;
import app.analytics.log.LogProcessor;
import app.analytics.log.SessionManager;
import app.analytics.log.SetSessionIdTask;
import app.util.text.StringUtils;
import lifecycle.ForegroundTracker;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

public final class FollowAnalytics {
    /**
     * Null until the SDK assigns it. setUserId, getUserId, getDeviceId and showInAppReview check
     * it through isInitialized, but FollowConfig.openPushUrl dereferences it directly.
     */
    public static AnalyticsCore config;
    public static final Logger logger = new Logger(FollowAnalytics.class);

    public enum Environment2 {
        PROD("prod"),
        DEV("dev");

        public final String value;

        Environment2(String value) {
            this.value = value;
        }
    }

    /**
     * Every override returns this, so calls keep chaining on the same object. Title and text are
     * also copied into public fields so they can be read back from the builder.
     */
    public static class TrackingNotificationBuilder extends NotificationCompat.Builder {
        public boolean deleteIntentSet = false;
        /**
         * Becomes true on the first setContentIntent and is never reset here, so every later
         * content intent is ignored.
         */
        public boolean pendingIntentSet = false;
        /**
         * Last title passed through either setContentTitle or setContentTitleChained. contentText
         * mirrors text the same way.
         */
        public CharSequence contentTitle;
        public CharSequence contentText;

        public TrackingNotificationBuilder(Context context, String channelID) {
            super(context, channelID);
        }

        // Only the first content intent is kept
        @Override
        public NotificationCompat.Builder setContentIntent(PendingIntent intent) {
            if (!this.pendingIntentSet) {
                super.setContentIntent(intent);
                this.pendingIntentSet = true;
            }
            return this;
        }

        /**
         * The three-argument action overload does nothing but log. The action is dropped and the
         * caller gets no error.
         */
        @Override
        public NotificationCompat.Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            FollowAnalytics.logger.log("Failed attempt to call addAction(int,CharSequence,PendingIntent). Calling this method will have no effect. Please use addAction(Context context, int actionIcon, String actionLabel, String actionIdentifier) instead;", 4);
            return this;
        }

        /**
         * The Chained variants return TrackingNotificationBuilder rather than the base type, so a
         * chain can go on to this class's own members without a cast.
         */
        public TrackingNotificationBuilder setSoundChained(Uri sound) {
            super.setSound(sound);
            return this;
        }

        public TrackingNotificationBuilder setOngoingChained(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        public TrackingNotificationBuilder setContentTitleChained(CharSequence text) {
            super.setContentTitle(text);
            this.contentTitle = text;
            return this;
        }

        public TrackingNotificationBuilder setContentTextChained(CharSequence text) {
            super.setContentText(text);
            this.contentText = text;
            return this;
        }

        /**
         * These overrides only delegate to super and return this, typed as the base builder.
         */
        @Override
        public NotificationCompat.Builder setOngoing(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        @Override
        public NotificationCompat.Builder setGroup(String groupKey) {
            super.setGroup(groupKey);
            return this;
        }

        @Override
        public NotificationCompat.Builder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            this.contentTitle = title;
            return this;
        }

        @Override
        public NotificationCompat.Builder setContentText(CharSequence text) {
            super.setContentText(text);
            this.contentText = text;
            return this;
        }

        @Override
        public NotificationCompat.Builder setLargeIcon(Bitmap icon) {
            super.setLargeIcon(icon);
            return this;
        }

        @Override
        public NotificationCompat.Builder setLights(int first, int second, int third) {
            super.setLights(first, second, third);
            return this;
        }

        @Override
        public NotificationCompat.Builder setPriority(int pri) {
            super.setPriority(pri);
            return this;
        }

        @Override
        public NotificationCompat.Builder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public NotificationCompat.Builder setSound(Uri sound) {
            super.setSound(sound);
            return this;
        }

        // Links the style back to this builder
        @Override
        public NotificationCompat.Builder setStyle(NotificationCompat.Style style) {
            // Setting the style also points the style back at this builder.
            super.setStyle(style);
            return this;
        }

        @Override
        public NotificationCompat.Builder setTicker(CharSequence tickerText) {
            super.setTicker(tickerText);
            return this;
        }

        @Override
        public NotificationCompat.Builder setWhen(long when) {
            super.setWhen(when);
            return this;
        }
    }

    /**
     * Callers skip their work when this returns false, so a missing config gives a log entry at
     * level 3, not an exception.
     */
    public static boolean isInitialized(AnalyticsCore config) {
        boolean initialized = true;
        if (config == null) {
            Method origin = FollowAnalytics.class.getEnclosingMethod();
            if (origin != null) {
                logger.log(StringUtils.startBuilder("FollowAnalytics SDK not initialized. Couldn't execute method : ").append(origin.getName()).toString(), 3);
            } else {
                logger.log("FollowAnalytics SDK not initialized. Couldn't execute method.", 3);
            }
            initialized = false;
        }
        return initialized;
    }

    public static void setUserId(String userId) {
        boolean changed = false;
        // A null id means reset to the device id. A blank id changes nothing. Any other id that
        // differs from the stored one replaces it.
        if (isInitialized(config)) {
            if (userId == null) {
                UserAttributes userAttributes = config.userAttributes;

                // Only a non-blank stored customer id counts as a change. With nothing stored, or
                // only whitespace stored, setUserId(null) leaves everything as it is.
                if (SdkState.getCustomerId() != null && SdkState.getCustomerId().trim().length() > 0) {
                    changed = true;
                }
                if (changed) {
                    // The device id becomes the identity, and the persisted customer id is
                    // cleared.
                    userAttributes.id = SdkState.getDeviceId();
                    userAttributes.idType = "device_id";
                    SdkState.INSTANCE.putPreference("customer_id", null);
                    UserAttributes.logger.debug(StringUtils.startBuilder("Removed customerId  ").append(userAttributes.id).toString());
                }
                if (changed) {
                    SessionManager sessionManager = config.sessionManager;
                    // Held while reading userId and closing the session, so code that synchronizes
                    // on the same manager sees both steps together.
                    synchronized (sessionManager) {
                        if (sessionManager.userId != null) {
                            // The session is closed right away, while the id is cleared later on
                            // the log processor's handler. The session is closed only if the
                            // manager still holds a user id.
                            sessionManager.closeSession();
                            LogProcessor logProcessor = sessionManager.logProcessor;
                            ClearSessionIdTask task = new ClearSessionIdTask(sessionManager);
                            logProcessor.handler.post(task);
                        }
                    }
                    return;
                }
                return;
            }
            UserAttributes userAttributes = config.userAttributes;
            // Whitespace-only ids skip the update. The comparison below uses the untrimmed value,
            // so " bob" counts as different from a stored "bob".
            if (userId.trim().length() > 0) {
                String customerID = SdkState.getCustomerId();
                if (customerID == null || !customerID.equals(userId)) {
                    userAttributes.id = userId;
                    userAttributes.idType = "user_id";
                    SdkState.INSTANCE.putPreference("customer_id", userId);
                    changed = true;
                }
            }
            // Runs even when nothing changed, and then logs the id already in place.
            UserAttributes.logger.debug(StringUtils.startBuilder(" Set userId  ").append(userAttributes.id).toString());
            if (changed) {
                SessionManager sessionManager = config.sessionManager;
                synchronized (sessionManager) {
                    String currentUserId = sessionManager.userId;
                    // Reaching here means userId was non-blank, so this check only normalises. The
                    // session is switched only when an old and a new id both exist, differ and a
                    // session is running.
                    if (TextUtils.isEmpty(userId)) {
                        userId = null;
                    }
                    // A different user during a running session is switched on the log thread
                    if (currentUserId != null && userId != null && !userId.equals(currentUserId) && sessionManager.currentSession != null) {
                        sessionManager.closeSession();
                        LogProcessor logProcessor = sessionManager.logProcessor;
                        SetSessionIdTask task = new SetSessionIdTask(sessionManager, userId);
                        logProcessor.handler.post(task);
                    } else {
                        // Used when there was no previous id, the id is unchanged or no session is
                        // running. The id is stored directly and no task is posted. Example:
                        // manager userId null, setUserId("bob") sets it to "bob" at once.
                        sessionManager.userId = userId;
                    }
                }
            }
        }
    }

    /**
     * Reads the persisted customer id, not userAttributes.id. Returns null when the SDK is not
     * initialized.
     */
    public static String getUserId() {
        if (isInitialized(config)) {
            return SdkState.getCustomerId();
        }
        return null;
    }

    /**
     * Returns null when the SDK is not initialized, otherwise the id kept by SdkState.
     */
    public static String getDeviceId() {
        if (isInitialized(config)) {
            return SdkState.getDeviceId();
        }
        return null;
    }

    public static void showInAppReview() {
        if (isInitialized(config)) {
            AnalyticsCore core = config;
            // Does nothing without a foreground activity. The activity is captured now and
            // declared final so the listener can use it later. The flow launches on this activity
            // even if another one has come forward by then.
            final Activity currentActivity = ((ForegroundTracker) core.foregroundTracker).currentActivity;
            if (currentActivity != null) {

                Context context = core.context;
                Context applicationContext = context.getApplicationContext();
                // Uses the core context when getApplicationContext returns null.
                Context reviewContext = applicationContext != null ? applicationContext : context;
                final ReviewManager reviewManager = ReviewManagerFactory.create(reviewContext);
                Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                // Launches the review flow once the review info is available
                OnCompleteListener<ReviewInfo> listener = new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            // The review flow is started from the foreground activity captured
                            // above.
                            reviewManager.launchReviewFlow(currentActivity, reviewInfo);
                        } else {
                            // A failed request is only logged. No dialog is shown and nothing is
                            // retried.
                            FollowAnalytics.logger.log("An error occured while trying to display the In App Review Dialog.", 4);
                        }
                    }
                };
                // The listener runs on the main thread, where launchReviewFlow is called. The Task
                // it returns is not observed.
                request.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
            }
        }
    }

    public static class FollowConfig {

        public boolean debug;

        /**
         * Named from getClass(), so a subclass logs under its own class name.
         */
        public final Logger logger = new Logger(getClass());

        //Mandatory.
        public String apiKey = "";

        public String scheme = "https";

        public String path = "";

        public String host = "follow-apps.com";

        public boolean trackingEnabled = true;

        /**
         * Its value string is available as Environment2.value.
         */
        public Environment2 environment = Environment2.PROD;
        //Time in background within session.
        public int maxBackgroundTime = 120;

        public boolean autoTrack = true;

        public boolean sendAnalytics = true;

        public String appName = "";

        // Passed to UrlManager as useDotPrefix: the redirection token and a dot precede the host.
        public boolean preventFollowServiceFromRedirectionDetour;

        // Push authorisation until the user changes it.
        public boolean pushAutorize = true;

        // Received pushes and shown in-app messages kept for the inbox (PushMessageStore).
        public boolean archivePushMessages;
        public boolean archiveInAppMessages;

        /**
         * Returns false only for a null or blank apiKey. Clamping maxBackgroundTime never changes
         * the result. Examples: 5 becomes 15, 7200 becomes 3600, and 120 is kept.
         */
        public boolean validate() {
            boolean hasValue = true;
            String str = this.apiKey;
            if (str == null || str.trim().isEmpty()) {
                logger.log(StringUtils.startBuilder("Api Key not set. Please insert the Api key inside the ").append(getClass().toString()).append(" class.").toString(), 4);
                hasValue = false;
            }
            int i = this.maxBackgroundTime;
            if (i < 15) {
                this.maxBackgroundTime = 15;
                logger.log("Maximum background time within session to low. Default value will be set to 15", 4);
                return hasValue;
            } else if (i <= 3600) {
                return hasValue;
            } else {
                this.maxBackgroundTime = 3600;
                logger.log("Maximum background time within session to high. Default value will be set to 3600", 4);
                return hasValue;
            }
        }

        public void openPushUrl(PushMessage pushMessage) {
            // Precondition: the message must be an ActionInfo, or the cast throws
            // ClassCastException.
            ActionInfo action = (ActionInfo) pushMessage;
            // Only the "push.open" identifier opens a URL. A null or empty identifier fails the
            // isEmpty test before equals is reached.
            if (!TextUtils.isEmpty(action.identifier) && action.identifier.equals("push.open")){
                Context context = FollowAnalytics.config.context;
                String url = action.openingUrl;
                if (!TextUtils.isEmpty(url)) {
                    String messageId = action.messageId;
                    try {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // NEW_TASK is needed because the start goes through the core context,
                        // which need not be an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        context.startActivity(intent);
                    } catch (Exception unused) {
                        FollowAnalytics.config.sessionManager.logCampaignError(messageId, "Could not open url " + url);
                    }
                }
            }
        }

        public String getAppName(Context context) {
            // An empty appName means not yet resolved. The application label is loaded once and
            // cached, and a name set beforehand is kept.
            if (appName.isEmpty()) {
                appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
            return appName;
        }
    }

    /**
     * Marker with no methods. openPushUrl expects implementations that are also ActionInfo.
     */
    public interface PushMessage {
    }

    /**
     * Read-only view of a push or in-app message: flags, ids, content and dates.
     */
    public interface AnalyticsSettings {
        boolean isNotificationDismissed();

        int getNotificationId();

        String getIdentifier();

        String getContentUrl();

        boolean isSilent();

        Map<String, String> getParameters();

        boolean isPush();

        String getTitle();

        String getType();

        String getCategory();

        boolean isRead();

        String getLayout();

        String getBody();

        boolean isInApp();

        String getOpeningUrl();

        Date getDate();

        boolean isExpired();
    }
}
