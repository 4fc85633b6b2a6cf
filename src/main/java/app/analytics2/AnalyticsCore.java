/*
 * Wires the analytics components together and drives their startup. The constructor publishes the
 * context, preferences, API key and push preferences into the shared SdkState singleton and
 * creates the notification channel. It then builds each component after the ones it takes as
 * arguments, and closes cycles afterwards by assigning back-references. loadSession, called on a
 * constructed core, restores or restarts the session left when the app went to background,
 * registers lifecycle and network callbacks, and looks up push tokens. Several steps post numbered
 * messages to the PendingActionHandler's Handler, which carries out the follow-up work.
 */
package app.analytics2;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Build;

import app.analytics.FollowAnalytics.FollowConfig;
import app.analytics.attributes.UserAttributes;
import app.analytics.log.LogEntry;
import app.analytics.log.Session;
import app.analytics.log.SessionManager;
import app.analytics.util.DiagnosticReport;
import app.analytics.util.Logger;
import app.analytics2.badge.BadgeCounter;
import app.analytics2.crash.CrashReporter;
import app.analytics2.crash.HeapDumpManager;
import app.analytics2.info.AppInfo;
import app.analytics2.info.DelayedHandler;
import app.campaign.storage.CampaignDataStore;
import app.config.ConfigPreferences;
import app.config.OptOutPreferences;
import app.config.PushPreferences;
import app.display.CampaignDisplayManager;
import app.display.ConnectivityCallback;
import app.display.PendingActionHandler;
import app.geofence.GeofenceManager;
import app.geofence.LocationHelper;
import lifecycle.ForegroundTracker;
import lifecycle.ForegroundTrackerBase;
import app.net.RemoteService;
import app.notification.NotificationSender;
import app.util.FlagUtil;
import lifecycle.ForegroundTrackerBase.SessionHost;
import push.message.PushMessageStore;
import push.token.FirebaseTokenListener;
import push.token.HmsTokenThread;
import push.token.TokenManager;

import com.google.firebase.iid.FirebaseInstanceId;

public class AnalyticsCore {

    /**
     * Created in the constructor; loadSession posts messages to its handler, so the constructor
     * must have run first.
     */
    public PendingActionHandler pendingActionHandler;
    public final CrashReporter crashReporter;

    public static final Logger LOG =  new Logger(AnalyticsCore.class);

    public Context context;

    public final UrlManager urlManager;
    public final FollowConfig config;

    public final ConfigPreferences configPreferences;
    public final OptOutPreferences optOutPreferences;

    public final TokenManager tokenManager;

    /**
     * Refers to SdkState.INSTANCE once construction has finished.
     */
    public final SdkState state;
    public UserAttributes userAttributes;
    public final AppInfo appInfo;
    public final RemoteService remoteService;
    public final HeapDumpManager heapDumpManager;
    public final LocationHelper locationHelper;
    public PushMessageStore pushMessageStore;
    public final CampaignDataStore campaignDataStore;
    public final ForegroundTrackerBase foregroundTracker;
    public final BadgeCounter badgeCounter;
    public final DelayedHandler delayedHandler;
    public final NotificationSender notificationSender;
    public final CampaignDisplayManager campaignDisplayManager;
    public final GeofenceManager geofenceManager;

    /**
     * Built late in the constructor; loadSession restores its background markers and current
     * session.
     */
    public SessionManager sessionManager;
    /**
     * Null until loadSession creates it and registers it as the default network callback.
     */
    public ConnectivityCallback networkMonitor;

    /**
     * Stores a new country code only when it differs from the current one, including a change to
     * or from null; a null code removes the stored preference. Example: current "FR" and new "FR"
     * leaves everything untouched, while current null and new "DE" stores "DE" and writes it into
     * every session row whose countryCode is still NULL.
     */
    public void setCountryCode(String countryCode) {
        SdkState sdkState = SdkState.INSTANCE;
        boolean updated = false;
        // If the constructor never published preferences, they are loaded here so getCountryCode
        // and putPreference have a file to read and write.
        if (!sdkState.contextSet) {
            sdkState.preferences = context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
        }
        // Read through getCountryCode, which falls back to the stored preference when the
        // in-memory field is null.
        String currentCountryCode = SdkState.getCountryCode();
        if (currentCountryCode == null && countryCode != null
                || currentCountryCode != null && !currentCountryCode.equals(countryCode)) {
            sdkState.countryCode = countryCode;
            sdkState.putPreference("country_code", countryCode);
            updated = true;
        }
        if (updated) {
            // Fill in the country code of sessions that have none
            synchronized (campaignDataStore) {
                // The store's monitor is held during the update, so it does not interleave with
                // other code synchronizing on the same object.
                ContentValues values = new ContentValues();
                values.put("countryCode", countryCode);
                campaignDataStore.getDatabase().update("sessions", values, "countryCode IS NULL", null);
            }
        }
    }

    /**
     * Logs the diagnostics report at level 2 between separator lines; loadSession calls it only
     * when authentication is not required.
     */
    public void printSetupStatus() {
        DiagnosticReport.logger.log("--------Checking FollowAnalytics SDK setup--------\n"
                        + DiagnosticReport.buildDiagnosticsReport(context, config)
                        + "\n--------------------------------------------------\n",
                2
        );
    }

    /**
     * Runs its steps in this order: restore the session, post handler message 5, register activity
     * callbacks, schedule message 6, register the network monitor, query push tokens, and
     * optionally print the setup status.
     */
    public void loadSession() {

        // Restore the state saved when the app went to background
        SharedPreferences sharedPreferences = sessionManager.context.getSharedPreferences(
                "com.followanalytics.internal.logger.LogManager.preferences", Context.MODE_PRIVATE);
        // A stored 0 means nothing was saved and becomes null; the session is resumed only when
        // both markers are present.
        sessionManager.passedInBackgroundAtMillis = sharedPreferences.getLong("passedInBackgroundAtMillis", 0L);
        if (sessionManager.passedInBackgroundAtMillis == 0L) {
            sessionManager.passedInBackgroundAtMillis = null;
        }
        sessionManager.passedInBackgroundLocalSessionId = sharedPreferences.getLong("passedInBackgroundLocalSessionId", 0L);
        if (sessionManager.passedInBackgroundLocalSessionId == 0L) {
            sessionManager.passedInBackgroundLocalSessionId = null;
        }
        Long localSessionId = sessionManager.passedInBackgroundLocalSessionId;
        if (localSessionId != null && sessionManager.passedInBackgroundAtMillis != null) {
            sessionManager.currentSession = sessionManager.campaignDataStore.getSession(localSessionId);
            // Elapsed time is converted to seconds before the comparison. Example: backgrounded at
            // 1,000,000 ms and resumed at 1,065,000 ms gives 65 s; with a timeout of 60 a new
            // session starts, and with 120 the old session continues.
            if ((System.currentTimeMillis() - sessionManager.passedInBackgroundAtMillis) / 1000L > sessionManager.sessionTimeOut) {
                sessionManager.startNewSession();
            } else {
                // The old session continues: if an in-app campaign was recorded as displayed, its
                // dismissal is logged under that campaign identifier.
                String campaignIdentifier = sessionManager.getInAppDisplayedValue("campaign_identifier");
                if (campaignIdentifier != null) {
                    sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameInAppDismissed", campaignIdentifier);
                }
            }
        }
        // The markers are cleared and saved even when nothing was resumed, so a later load cannot
        // reuse stale values.
        sessionManager.passedInBackgroundLocalSessionId = null;
        sessionManager.passedInBackgroundAtMillis = null;
        sessionManager.savePassedInBackground();
        Session session = sessionManager.currentSession;
        sessionManager.logger.debug("Session loaded " + (session != null ? session.toString() : null));

        // Message 5 is queued only after the session has been settled.
        pendingActionHandler.handler.sendEmptyMessage(5);

        // Register activity lifecycle callbacks
        ForegroundTracker tracker = (ForegroundTracker) foregroundTracker;
        ((Application) tracker.context.getApplicationContext()).registerActivityLifecycleCallbacks(tracker);
        if (FlagUtil.isEqual(1, 2) && ++tracker.startedCount >= 1) {
            tracker.setInForeground(true);
        }

        // Message 6 is queued three seconds later.
        pendingActionHandler.handler.sendEmptyMessageDelayed(6, 3000);

        // Register network monitor
        try {
            // A SecurityException while creating or registering the callback is logged, and
            // loading continues without a registered monitor.
            networkMonitor = new ConnectivityCallback(context);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            connectivityManager.registerDefaultNetworkCallback(networkMonitor);

        } catch (SecurityException e) {
            LOG.error( "An exception occured while trying to register the FollowAnalytics NetworkStateMonitor as the Default Network Callback", e);
        }

        // Check current push tokens
        synchronized (tokenManager) {
            // getInstance throws IllegalStateException when Firebase is not initialized; that is
            // logged and leaves instanceId null, so the Firebase branch is skipped.
            FirebaseInstanceId instanceId = null;
            try {
                instanceId = FirebaseInstanceId.getInstance();
            } catch (IllegalStateException e) {
                tokenManager.log.debug("Firebase not initialized. No push notification system will be used.");
            }
            if (instanceId != null) {
                if (SdkState.isGooglePlayAvailable()) {
                    // The token request is asynchronous; FirebaseTokenListener receives the task
                    // result, with access to the token manager and the pending action handler.
                    FirebaseInstanceId.getInstance().getInstanceId().continueWith(new FirebaseTokenListener(tokenManager, pendingActionHandler));
                } else {
                    tokenManager.log.log("Failed to retrieve current Firebase token : Google Play Services not available.", 4);
                }
            }
            // HMS is tried independently of Firebase, so both token lookups can run; a null app id
            // means the HMS classes or config were not found.
            String hmsAppId = SdkState.getHmsAppId();
            if (hmsAppId != null) {
                new HmsTokenThread(tokenManager, hmsAppId, pendingActionHandler).start();
            }
        }

        // Print setup status if no authentication is required
        if (!SdkState.INSTANCE.preferences.getBoolean("com.followanalytics.android.should_authenticate", true)) {
            // The flag defaults to true, so this prints only after false has been stored, for
            // example by SdkState.setShouldAuthenticate(false).
            printSetupStatus();
        }
    }

    /**
     * SdkState must hold the context and preferences before any component reads them, and each
     * component is created only after those passed to it.
     */
    public AnalyticsCore(Context context, final FollowConfig config) {
        this.context = context;
        this.config = config;
        this.optOutPreferences = new OptOutPreferences(context, config);
        this.configPreferences = new ConfigPreferences(context, config);

        // Setup context and preferences in SdkState
        SharedPreferences sharedPreferences = context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
        // Context and preferences are published only once; a second core keeps the first context.
        if (sharedPreferences == null) {
            SdkState.logger.debug("Settings not initialized");
        } else if (!SdkState.INSTANCE.contextSet) {
            SdkState.INSTANCE.context = context;
            SdkState.INSTANCE.preferences = sharedPreferences;
            SdkState.INSTANCE.contextSet = true;
        }

        // Init SdkState with application app id
        final String apiKey = config.apiKey;
        SdkState sdkState = SdkState.INSTANCE;
        synchronized (SdkState.class) {
            // Compared with the id stored by a previous run: a different key sets
            // dorbeVexIdChanged and replaces the stored id. The class lock is the one the
            // synchronized static getDorbeVexId takes, so it cannot read during this write.
            sdkState.dorbeVexIdChanged = !apiKey.equals(
                    sdkState.preferences.getString("com.followanalytics.android.dorbevex_id", ""));
            if (sdkState.dorbeVexIdChanged) {
                sdkState.putPreference("com.followanalytics.android.dorbevex_id", apiKey);
            }
            sdkState.dorbeVexId = apiKey;
        }
        PushPreferences pushPreferences = new PushPreferences(context, config);
        synchronized (SdkState.class) {
            sdkState.pushPreferences = pushPreferences;
        }
        state = sdkState;

        //Creates the default notification channel
        String channelName = config.getAppName(context);
        // Notification channels exist only from API 26; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("default_notification_fa", channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            notificationManager.createNotificationChannel(channel);
        }

        urlManager = new UrlManager(context, config.scheme, config.path, config.host, config.preventFollowServiceFromRedirectionDetour);

        campaignDataStore = new CampaignDataStore(context);

        pushMessageStore = new PushMessageStore(campaignDataStore, config.archivePushMessages, config.archiveInAppMessages);

        // On watches, the stored campaign switch is turned off.
        if (SdkState.isWatch()) {
            SharedPreferences preferences = state.preferences;
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("com.followanalytics.campaign.enable", false);
                editor.apply();
            }
        }

        // The tracker reaches this core through its ForegroundListener. Its sessionTracker is
        // assigned only after notificationSender exists.
        foregroundTracker = new ForegroundTracker(context, new ForegroundListener(this));

        delayedHandler = new DelayedHandler();

        // RemoteService receives this core now; its logManager is assigned only once the session
        // manager exists.
        remoteService = new RemoteService(this);

        tokenManager = new TokenManager(context, remoteService);

        locationHelper = new LocationHelper(context);

        heapDumpManager = new HeapDumpManager(context, remoteService);

        userAttributes = new UserAttributes(context, campaignDataStore, optOutPreferences);

        appInfo = new AppInfo(campaignDataStore);

        geofenceManager = new GeofenceManager(context, appInfo, campaignDataStore);

        campaignDisplayManager = new CampaignDisplayManager(context, foregroundTracker, pushMessageStore, delayedHandler, campaignDataStore, geofenceManager);

        // The shared flag is reset to false while this core is assembled.
        SdkState.initialized = false;

        // Create the pending action handler
        pendingActionHandler = new PendingActionHandler(
                context,
                campaignDataStore,
                campaignDisplayManager,
                urlManager,
                tokenManager,
                remoteService,
                pushMessageStore,
                userAttributes,
                configPreferences,
                heapDumpManager,
                geofenceManager
        );

        // Create the session manager
        sessionManager = new SessionManager(
                context,
                campaignDataStore,
                optOutPreferences,
                config.maxBackgroundTime,
                locationHelper,
                appInfo,
                campaignDisplayManager,
                geofenceManager,
                pendingActionHandler,
                false
        );

        // Closes the loop between RemoteService and SessionManager, which did not exist when
        // RemoteService was built.
        remoteService.logManager = sessionManager;

        // Inject SessionManager and OptOutPreferences into CrashReporter
        crashReporter = new CrashReporter(context, sessionManager, optOutPreferences, heapDumpManager);

        // Define SDK Crash Reporter as default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);

        // Create badge counter
        badgeCounter = new BadgeCounter(context);

        // Create notification sender
        notificationSender = new NotificationSender(context, sessionManager, pushMessageStore, campaignDataStore, badgeCounter, config, pendingActionHandler);

        // Define notification sender as the session tracker of the foreground tracker
        foregroundTracker.sessionTracker = notificationSender;

        // Message 8 is posted last: by now the notification sender is the tracker's session
        // tracker, and the crash reporter has replaced any earlier default uncaught exception
        // handler.
        pendingActionHandler.handler.sendEmptyMessage(8);

    }

    /**
     * The foreground tracker's link back to this core.
     */
    public static class ForegroundListener implements SessionHost {
        /**
         * Lets the tracker reach the core's components; it is set while the core is still being
         * constructed, before fields such as notificationSender are assigned.
         */
        public final AnalyticsCore core;

        public ForegroundListener(AnalyticsCore core) {
            this.core = core;
        }
    }
}
