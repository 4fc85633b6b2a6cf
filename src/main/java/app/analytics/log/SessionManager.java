/*
 * Owns the current analytics session and user id, and turns log requests into LogEntry records.
 * Each log path builds an entry against getCurrentSession, which opens a session lazily, and hands
 * it to sendLog. sendLog validates the entry, may insert it in the campaign data store, and posts
 * it to the LogProcessor's handler unless that insert fails. Starting a session posts the session,
 * logs a start entry and may request a location; closing posts a close message and drops the
 * session. Session end is scheduled as an AlarmManager broadcast, and background timing and the
 * last shown in-app campaign are kept in private shared preferences.
 */
package app.analytics.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;

import app.analytics2.SdkState;
import app.display.CampaignDisplayManager;
import app.display.PendingActionHandler;
import app.geofence.FallbackLocationListener;
import app.geofence.GeofenceManager;
import app.geofence.LocationForwarder;
import app.geofence.LocationHelper;
import app.analytics2.info.AppInfo;
import app.analytics.log.LogEntry.LogType;
import app.campaign.storage.CampaignDataStore;
import app.analytics.util.Logger;
import app.config.OptOutPreferences;

import com.dorbevex.android.internal.listener.FaSdkReceiver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    private static final String LOG_MANAGER_PREFERENCES = "com.followanalytics.internal.logger.LogManager.preferences";
    private static final String IN_APP_DISPLAYED = "in_app_displayed";
    private static final String SESSION_IDENTIFIER = "session_identifier";
    private static final String CAMPAIGN_IDENTIFIER = "campaign_identifier";
    /**
     * Keys for the two background fields that savePassedInBackground writes to the private
     * preferences file.
     */
    private static final String PASSED_IN_BACKGROUND_LOCAL_SESSION_ID = "passedInBackgroundLocalSessionId";
    private static final String PASSED_IN_BACKGROUND_AT_MILLIS = "passedInBackgroundAtMillis";
    /**
     * Null until the first log or after closeSession; getCurrentSession recreates it on demand.
     */
    public Session currentSession = null;
    /**
     * Read through synchronized getUserId, and written under this instance's lock by
     * SetSessionIdTask and ClearSessionIdTask.
     */
    public String userId;

    public final CampaignDataStore campaignDataStore;
    public final OptOutPreferences optOutPreferences;
    public final Context context;
    public final int sessionTimeOut;

    public final LocationHelper locationHelper;
    public final boolean locationEnabled;

    /**
     * Its handler receives what this class sends: message 0 with a "Log" entry, 1 with a
     * "Session", and 2 with no data on close.
     */
    public LogProcessor logProcessor;
    /**
     * Cached by getEndSessionAlarmIntent so that setting and cancelling the alarm use the same
     * PendingIntent.
     */
    public PendingIntent endSessionAlarmIntent;

    /**
     * Mirrored into preferences by savePassedInBackground, where a null field removes its key.
     */
    public Long passedInBackgroundAtMillis = null;
    public Long passedInBackgroundLocalSessionId = null;
    /** True while the app is in foreground, as ForegroundTrackerBase keeps it. */
    public boolean sessionActive;
    public PendingActionHandler pendingActionHandler;

    public final Logger logger = new Logger(SessionManager.class);

    /**
     * Registers itself as the pending action handler's event logger. userId starts as the
     * customer id.
     */
    public SessionManager(
            Context applicationContext,
            CampaignDataStore campaignDataStore,
            OptOutPreferences optOutPreferences,
            int sessionTimeOut,
            LocationHelper locationHelper,
            AppInfo appInfo,
            CampaignDisplayManager campaignDisplayManager,
            GeofenceManager geofenceManager,
            PendingActionHandler pendingActionHandler,
            boolean locationEnabled) {
        context = applicationContext;
        this.campaignDataStore = campaignDataStore;
        this.optOutPreferences = optOutPreferences;
        this.userId = SdkState.getCustomerId();
        this.sessionTimeOut = sessionTimeOut;
        this.locationHelper = locationHelper;
        // The processor receives this manager before pendingActionHandler and locationEnabled are
        // assigned below.
        this.logProcessor = new LogProcessor(
                this.locationHelper,
                this.campaignDataStore,
                appInfo,
                campaignDisplayManager,
                this.optOutPreferences,
                geofenceManager,
                this, pendingActionHandler);
        this.pendingActionHandler = pendingActionHandler;
        pendingActionHandler.eventLogger = this;
        this.locationEnabled = locationEnabled;
    }

    /**
     * Synchronized so concurrent callers cannot each start a session. startNewSession calls logAt,
     * which re-enters here; the lock is reentrant and currentSession is already set by then, so no
     * second session starts.
     */
    public synchronized Session getCurrentSession() {
        if (currentSession == null) {
            startNewSession();
        }
        return currentSession;
    }

    /**
     * Order matters: the session message is posted before the start log so the processor handles
     * the session first. currentSession must be assigned before logAt, otherwise logAt's
     * getCurrentSession would find null and start sessions recursively.
     */
    public final void startNewSession() {
        // The session records the opt-in state at the moment it is created.
        final Session newSession = new Session(sessionTimeOut, optOutPreferences.optIn);
        logger.debug("New current session : " + newSession);
        final LogProcessor processor = this.logProcessor;
        final Message message = Message.obtain(processor.handler, 1);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("Session", newSession);
        message.setData(bundle);
        processor.handler.sendMessage(message);
        pendingActionHandler.postConnectionState(true);
        currentSession = newSession;
        logAt(newSession.startDate, LogType.SYSTEM, "FALogNameStartSession");
        // One location is sought in priority order: none without fine or coarse permission, then
        // Google Play services, then the fused client, then the best last-known location or the
        // helper's cached one. Any non-null result goes to logLocation.
        if (locationEnabled) {
            final LocationHelper helper = this.locationHelper;
	        final LocationHelper.LocationCallback callback = new LocationHelper.LocationCallback() {
		        @Override
		        public void onLocation(final Location location) {
			        if (location != null) {
				        logLocation(location.getLatitude(), location.getLongitude());
			        }
		        }
	        };
            if (!LocationHelper.hasPermission(helper.context, "android.permission.ACCESS_FINE_LOCATION")
                    && !LocationHelper.hasPermission(helper.context, "android.permission.ACCESS_COARSE_LOCATION")) {
                LocationHelper.log.debug("Unable to retrieve last known location : neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION permission is granted");
            } else if (SdkState.isGooglePlayAvailable()) {
                helper.requestGmsLocation(new LocationForwarder(helper, callback));
            } else if (helper.fusedClient != null) {
                helper.requestFusedLocation(new FallbackLocationListener(helper, callback));
            } else {
                final Location location = helper.getBestLastLocation();
                callback.onLocation(location == null ? helper.lastLocation : location);
            }
        }
    }

    public synchronized String getUserId() {
        return userId;
    }

    /**
     * A NullPointerException while copying the map into JSON is caught, and the log is then sent
     * with empty details.
     */
    public final boolean logWithMap(final LogType logType, final String name, final Map<String, ?> map) {
        final Session session = getCurrentSession();
        final Date date = new Date();
        final String userId = getUserId();
        JSONObject details;
        try {
	        details = new JSONObject(map);
        } catch(NullPointerException npe) {
			LogDetails.logger.log(npe.getLocalizedMessage(), 4);
	        details = new JSONObject();
        }
        final LogDetails logDetails = new LogDetails(details);
        final LogEntry logEntry = new LogEntry(null, session.sessionLocalId,
                logType, date, name, logDetails, userId, null, null);
        return sendLog(logEntry);
    }

    public void logCampaignError(final String campaignId, final String errorMessage) {
	    final HashMap<String, Object> map = new HashMap<>();
	    // A null campaign id is recorded as the text "null" so the campaignId key is always
	    // present.
	    map.put("campaignId", campaignId == null ? "null" : campaignId);
	    map.put("errorDescription", errorMessage);
	    logWithMap(LogType.AUTOMATIC, "FALogNameCampaignError", map);
	    logger.log("Error on campaign " + campaignId + " : " + errorMessage, 4);
    }

    /**
     * A fix is skipped only when it is within 100 m of the last one and less than
     * maxLocationAgeMillis (an hour) after it. Example: 50 m soon after is skipped, while 150 m is logged.
     * Returns true only if the log was accepted and the commit succeeded.
     */
    public boolean logLocation(final double latitude, final double longitude) {
        // Details string is latitude and longitude joined by a comma in Double.toString form, e.g.
        // "48.85,2.35".
        final String locationStr = new StringBuilder()
                .append(latitude)
                .append(",")
                .append(longitude)
                .toString();

        final Location location = new Location("FollowAnalytics");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, so the age check measures time since the last logged
        // location, not the age of the source fix.
        location.setTime(System.currentTimeMillis());
        final LocationHelper helper = this.locationHelper;
        final Location lastLocation = helper.lastLocation;
        // a location too close in both distance and time to the last one is skipped
        final boolean valid = !(lastLocation != null && !(lastLocation.distanceTo(location) >= 100.0F)
                && location.getTime() - helper.lastLocation.getTime() < LocationHelper.maxLocationAgeMillis);
        if (!valid) {
            LocationHelper.log.debug(new StringBuilder("The following location (")
                    .append(location.getLatitude()).append(",")
                    .append(location.getLongitude())
                    .append(") is not valid - Too close from last location (Time interval: ")
                    .append(TimeUnit.MILLISECONDS.toSeconds(location.getTime() - helper.lastLocation.getTime()))
                    .append(" s / Distance interval: ").append(helper.lastLocation.distanceTo(location))
                    .append(" m)").toString());
        }
        boolean result = false;
        // Only a location that sendLog accepted becomes the new reference point and is persisted.
        // Coordinates are stored as raw long bits because SharedPreferences has no double type.
        if (valid && logAutomaticWithDetails(LogType.AUTOMATIC, "FALogNameLocation", locationStr)) {
            locationHelper.lastLocation = location;
            final SharedPreferences.Editor editor = locationHelper.prefs.prefs.edit();
            editor.putString("provider", location.getProvider());
            editor.putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()));
            editor.putLong("time", location.getTime());
            // commit writes synchronously; a failed write returns false even though the log itself
            // was accepted.
            if (editor.commit()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The details string goes under the empty key, so it prints bare in LogDetails.toString.
     */
    public final boolean logAutomaticWithDetails(final LogType logType, final String name, final String details) {
        final Session session = getCurrentSession();
        final Date date = new Date();
        final String userId = getUserId();
        final LogEntry logEntry = LogEntry.createWithUser(session, logType, date, name, details, userId);
        return sendLog(logEntry);
    }

    /**
     * || binds looser than &&, so opted-in logs are inserted except template downloads and area
     * enter or exit events, and the opt-out log is inserted even when not opted in. Example:
     * FALogNameUserEnteredArea while opted in is not stored but is still posted to the processor.
     * Only a failed insert stops the post; the result is false for an invalid entry or a failed
     * insert.
     */
    public boolean sendLog(final LogEntry logEntry) {
        final boolean valid = logEntry.isValid();
        boolean campaignDataSaved = true;
        if (valid) {
            if (optOutPreferences.optIn
                    && !"FALogNameInAppTemplatesDownloaded".equals(logEntry.name)
                    && !"FALogNameUserExitedArea".equals(logEntry.name)
                    && !"FALogNameUserEnteredArea".equals(logEntry.name)
                    || "FALogNameUserOptedOut".equals(logEntry.name)) {
                campaignDataSaved = campaignDataStore.insertLog(logEntry);
            } else {
                logger.debug(new StringBuilder()
                        .append("The following log will not be sent to server :\n")
                        .append(logEntry.toString())
                        .toString());
            }
            if (campaignDataSaved) {
                final LogProcessor processor = this.logProcessor;
                // The entry is parcelled into the message bundle under "Log".
                final Message message = Message.obtain(processor.handler, 0);
                final Bundle bundle = new Bundle();
                bundle.putParcelable("Log", logEntry);
                message.setData(bundle);
                processor.handler.sendMessage(message);
            }
        }
        return valid && campaignDataSaved;
    }

    /**
     * Sends an entry with empty details at the given date; startNewSession uses it with the
     * session's start date.
     */
    public final boolean logAt(final Date date, final LogType logType, final String name) {
        final Session session = getCurrentSession();
        final String userId = getUserId();
        final LogEntry logEntry = LogEntry.create(session, logType, date, name, userId);
        return sendLog(logEntry);
    }

    public final boolean logAutomatic(final LogType logType, final String name) {
        return logAt(new Date(), logType, name);
    }

    /**
     * The offset is computed in int before widening, so delays over 2147483 seconds overflow to a
     * negative offset.
     */
    public final void setEndSessionAlarm(final int delaySeconds) {
	    logger.debug("Set an end session alarm with a delay of " + delaySeconds + "s");
	    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent endSessionAlarmIntent = getEndSessionAlarmIntent();
        if (alarmManager != null) {
            // AlarmManager.set replaces any alarm already scheduled for the same PendingIntent, so
            // repeated calls keep only the latest delay.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000, endSessionAlarmIntent);
        }
    }

    /**
     * Matches the alarm through the same cached PendingIntent; it has no effect if no alarm is
     * pending.
     */
    public final void cancelEndSessionAlarm() {
	    logger.debug("Cancel any end session alarm");
	    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent endSessionAlarmIntent = getEndSessionAlarmIntent();
        if (alarmManager != null) {
            alarmManager.cancel(endSessionAlarmIntent);
        }
    }

    /**
     * Built once and cached. FLAG_CANCEL_CURRENT replaces any matching PendingIntent made earlier,
     * so the cached one is the one live in the system.
     */
    public final PendingIntent getEndSessionAlarmIntent() {
        if (endSessionAlarmIntent == null) {
            final Intent intent = FaSdkReceiver.createIntent(context, "com.dorbevex.android.session");
            final int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            endSessionAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        }
        return endSessionAlarmIntent;
    }

	/**
	 * Both fields are written in one edit; apply saves asynchronously, so a read right after may
	 * not see the change on disk.
	 */
	public final void savePassedInBackground() {
		final SharedPreferences.Editor editor = context
				.getSharedPreferences(LOG_MANAGER_PREFERENCES, Context.MODE_PRIVATE)
				.edit();
		if (passedInBackgroundAtMillis == null) {
			editor.remove(PASSED_IN_BACKGROUND_AT_MILLIS);
		} else {
			editor.putLong(PASSED_IN_BACKGROUND_AT_MILLIS, passedInBackgroundAtMillis);
		}
		if (passedInBackgroundLocalSessionId == null) {
			editor.remove(PASSED_IN_BACKGROUND_LOCAL_SESSION_ID);
		} else {
			editor.putLong(PASSED_IN_BACKGROUND_LOCAL_SESSION_ID, passedInBackgroundLocalSessionId);
		}
		editor.apply();
	}

    /**
     * Recorded only for an opt-in current session, overwriting the previous record with one JSON
     * string of campaign and session ids. On a JSON error the preference is written as null, which
     * removes it.
     */
    public final void saveInAppDisplayed(final String campaignIdentifier) {
        if (currentSession != null && currentSession.isOptIn) {
            final SharedPreferences preferences = context.getSharedPreferences(LOG_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();

            final JSONObject inAppDisplay = new JSONObject();
            try {
                inAppDisplay.put(CAMPAIGN_IDENTIFIER, campaignIdentifier);
                inAppDisplay.put(SESSION_IDENTIFIER, currentSession.sessionLocalId);
                editor.putString(IN_APP_DISPLAYED, inAppDisplay.toString());
            } catch (JSONException | NullPointerException e) {
                editor.putString(IN_APP_DISPLAYED, null);
            }
            editor.apply();
        }

    }


    /**
     * Keys are compared by reference, so only the class constants themselves pass; an equal string
     * built elsewhere returns null. The numeric session id comes back as text through getString,
     * and a missing record or key gives null.
     */
    public final String getInAppDisplayedValue(final String key) {
        String value = null;
        if (key == CAMPAIGN_IDENTIFIER || key == SESSION_IDENTIFIER) {
            final SharedPreferences preferences = context.getSharedPreferences(LOG_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

            final String inAppDisplayedString = preferences.getString(IN_APP_DISPLAYED, null);
            if (inAppDisplayedString != null) {
                try {
                    final JSONObject jsonObject = new JSONObject(inAppDisplayedString);
                    value = jsonObject.getString(key);
                } catch (JSONException e) {
                    return null;
                }
            }

        }
        return value;
    }

    /**
     * After an opt-in: the running session closes, so the next log opens an opt-in session.
     */
    public void resumeLogging() {
        closeSession();
    }

    /**
     * After an opt-out: the running session closes and its logs are sent at once.
     */
    public void flushLogs() {
        closeSession();
        pendingActionHandler.triggerExecution();
    }

    /**
     * Cancels any pending end-session alarm and posts the close message before dropping
     * currentSession. The next log then opens a new session with the opt-in state at that time.
     */
    public synchronized void closeSession() {
        logger.debug("closing session");
        cancelEndSessionAlarm();
        final LogProcessor processor = this.logProcessor;
        final Message message = Message.obtain(processor.handler, 2);
        processor.handler.sendMessage(message);
        currentSession = null;
    }
}
