/*
 * Runs analytics work on its own background thread. Messages posted to the handler carry a log
 * entry to process, a session to store, or a request to close open sessions. Processing a log can
 * refresh campaigns, fetch a device location, and run the log and location through campaign
 * trigger events and conditions. It then hands newly triggered campaigns to the display manager.
 * Closing sessions writes any missing in-app dismissal and end-session logs, runs them through the
 * same log processing, flags the rows closed and deletes rows that are not opted in. The database
 * object and the campaign manager act as locks around shared reads and writes.
 */
package app.analytics.log;

import android.content.ContentValues;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.analytics2.SdkState;
import app.analytics2.info.AppInfo;
import app.display.CampaignDisplayManager;
import app.display.PendingActionHandler;
import app.geofence.GeofenceManager;
import app.geofence.LocationHelper;
import app.geofence.LocationLatchCapture;
import app.geofence.LocationLatchWaiter;
import app.campaigns.content.Campaign;
import app.geofence.triggers.EventCondition;
import app.geofence.triggers.EventGroup;
import app.geofence.triggers.EventItem;
import app.campaign.storage.CampaignDataStore;
import app.analytics.util.Logger;
import app.config.OptOutPreferences;
import app.util.FlagUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LogProcessor implements Handler.Callback {

    public static final Logger logger = new Logger(LogProcessor.class);

    /**
     * Bound to the looper of the thread started in the constructor, so handleMessage runs one
     * message at a time on that thread. A long location wait inside processLog therefore delays
     * every message queued after it.
     */
    public final Handler handler;

    /**
     * Used both as the storage access point and as the monitor that guards session inserts,
     * updates and deletes.
     */
    public final CampaignDataStore database;

    public LocationHelper locationHelper;

    public AppInfo campaignManager;

    public GeofenceManager geofenceManager;

    public CampaignDisplayManager campaignDisplayManager;

    public PendingActionHandler pendingActionHandler;

    public final SessionManager sessionManager;

    public LogProcessor(LocationHelper locationHelper, CampaignDataStore database, AppInfo campaignManager, CampaignDisplayManager campaignDisplayManager, OptOutPreferences optOutPreferences, GeofenceManager geofenceManager, SessionManager sessionManager, PendingActionHandler pendingActionHandler) {
        HandlerThread handlerThread = new HandlerThread(LogProcessor.class.getCanonicalName() + "Thread");
        // The thread must be started before getLooper is called, because getLooper waits for the
        // looper that the running thread prepares.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        this.locationHelper = locationHelper;
        this.database = database;
        this.campaignManager = campaignManager;
        this.campaignDisplayManager = campaignDisplayManager;
        this.geofenceManager = geofenceManager;
        this.sessionManager = sessionManager;
        this.pendingActionHandler = pendingActionHandler;
    }


    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 0:
                if (bundle != null) {
                    LogEntry log = bundle.getParcelable("Log");
                    if (log != null) {
                        processLog(log);
                    } else {
                        logger.log("Unable to retrieve the Log to process.", 4);
                    }
                }
                return true;
            case 1:
                if (bundle != null) {
                    Session session = bundle.getParcelable("Session");
                    if (session != null) {
                        synchronized (database) {
                            session.save(database);
                        }
                    } else {
                        logger.log("Unable to retrieve the Session to add.", 4);
                    }
                }
                return true;
            // Needs no bundle, so an empty message with what set to 2 is enough to trigger the
            // close pass.
            case 2:
                //end all current sessions logs
                logger.debug("Closing all previous sessions");
                long sessionLocalId;
                List<Session> sessionList;
                // A listed session is closed only when it is not already closed. A null entry is
                // logged and skipped without stopping the loop.
                sessionList = database.getOptInSessions();
                Session reloaded;
                for (Session session : sessionList) {
                    if (session != null) {
                        if (!session.closed) {
                            logger.debug("closing session : " + session);
                            sessionLocalId = session.sessionLocalId;
                            // The checks below use a fresh read by local id rather than the listed
                            // copy.
                            reloaded = database.getSession(sessionLocalId);
                            if (reloaded == null) {
                                logger.log("update duration/end_date: no session with local id '" + sessionLocalId + "'", 4);
                            } else if (reloaded.isOptIn) {
                                String sessionIdentifier = sessionManager.getInAppDisplayedValue("session_identifier");
                                // The stored identifier must parse as a long, since Long.valueOf
                                // throws NumberFormatException otherwise. With no identifier
                                // stored, -1 is used, which is expected to match no session.
                                long lastSessionId = sessionIdentifier != null ? Long.valueOf(sessionIdentifier) : -1;
                                if (reloaded.sessionLocalId == lastSessionId) {
                                    String campaignIdentifier = sessionManager.getInAppDisplayedValue("campaign_identifier");
                                    // The end date comes from the logs the reloaded session holds now,
                                    // and falls back to the start date when it holds none.
                                    Date date = reloaded.getEndDate();
                                    // A dismissal log is written only when a campaign identifier
                                    // is stored and no display is running. It is processed at
                                    // once, so it clears the stored in-app state in processLog.
                                    if (campaignIdentifier != null && !campaignDisplayManager.displayInProgress.get()) {
                                        LogEntry log = LogEntry.createWithUser(reloaded, LogEntry.LogType.AUTOMATIC, date, "FALogNameInAppDismissed", campaignIdentifier, sessionManager.getUserId());
                                        database.insertLog(log);
                                        processLog(log);
                                    }
                                }
                                // Logs are read again after the possible dismissal insert, so that
                                // log counts toward the end date computed below.
                                reloaded.logs = database.getLogs(sessionLocalId);
                                boolean contains = false;
                                for (LogEntry log : reloaded.logs) {
                                    if ("FALogNameEndSession".equals(log.name)) {
                                        contains = true;
                                        break;
                                    }
                                }

                                // The end-session log is added only once. A session whose stored
                                // logs already hold one keeps it unchanged.
                                if (!contains) {
                                    Date date = reloaded.getEndDate();
                                    LogEntry log = LogEntry.create(reloaded, LogEntry.LogType.SYSTEM, date, "FALogNameEndSession", sessionManager.getUserId());
                                    database.insertLog(log);
                                    processLog(log);
                                }
                            }

                            // The closed flag is written whenever the session was listed as open,
                            // even when the reload returned null or the session is not opted in.
                            // An update touching no rows is logged, and the loop continues.
                            int rows = 0;
                            synchronized (database) {
                                ContentValues values = new ContentValues();
                                values.put("closed", 1);
                                String[] whereArgs = {String.valueOf(sessionLocalId)};
                                rows = database.getDatabase().update("sessions", values, "session_local_id=?", whereArgs);
                            }
                            if (rows <= 0) {
                                logger.log("Failed to close session " + sessionLocalId + " : " + rows, 4);
                            }
                        } else {
                            logger.debug("session already closed, do nothing :" + session);
                        }
                    } else {
                        logger.log("Null session", 4);
                    }
                }
                synchronized (database) {
                    // Runs after the loop even when the list was empty, so rows with is_opt_in=0
                    // are removed on every close pass.
                    database.getDatabase().delete("sessions", "is_opt_in=0", null);
                }
                return true;
        }
        // Unknown message codes are still reported as handled.
        return true;
    }

    /**
     * Called on the handler thread, either from message 0 or from the close pass in handleMessage.
     * Campaign work runs only for non-automatic logs or the listed names; the pending-action
     * notification then depends only on whether the log has a session.
     */
    public void processLog(LogEntry log) {
        LogEntry.LogType logType = LogEntry.LogType.AUTOMATIC;
        // Update the app launch counter
        if (log.isStartSessionLog()) {
            // Reads the launch count from preferences with 0 as the default, so trigger evaluation
            // below sees the current value.
            campaignManager.appLaunchCount = SdkState.INSTANCE.preferences.getInt("app_launch_count", 0);
        }
        if ("FALogNameInAppDismissed".equals(log.name)) {
            // Clears the saved in-app displayed state, so a later close pass finds no campaign
            // identifier for this session.
            sessionManager.saveInAppDisplayed(null);
        }
        // Look for triggered campaigns only for non-automatic logs or these specific logs
        if (!log.logType.equals(logType) || "FALogNameUserEnteredArea".equals(log.name)
                || "FALogNameUserExitedArea".equals(log.name) || log.isStartSessionLog()
                || "FALogNameDidReceiveTheCampaign".equals(log.name)) {
            // Stays null unless some campaign matches the log and a location permission is
            // granted.
            Location location = null;
            logger.debug("Looking for campaigns triggered by log " + log.name + "...");
            campaignManager.refresh();
            boolean campaignMatched = false;
            // One matching campaign is enough to decide whether a location is needed, so the loop
            // stops at the first match.
            synchronized (campaignManager) {
                for (Campaign campaign : campaignManager.campaigns) {
                    if (campaign.matchesEvent(log)) {
                        campaignMatched = true;
                        break;
                    }
                }
            }
            if (campaignMatched) {
                LocationHelper helper = locationHelper;
                if (!LocationHelper.hasPermission(helper.context, "android.permission.ACCESS_FINE_LOCATION")
                        && !LocationHelper.hasPermission(helper.context, "android.permission.ACCESS_COARSE_LOCATION")) {
                    LocationHelper.log.debug("Unable to retrieve last known location : neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION permission is granted");
                } else {
                    // Wait for the asynchronous location callback to fill in the result
                    if (SdkState.isGooglePlayAvailable()) {
                        Location[] locations = {null};
                        // A count of one means await returns once the callback counts down. There
                        // is no timeout, so the handler thread stays blocked until the location
                        // request calls back.
                        CountDownLatch latch = new CountDownLatch(1);
                        helper.requestGmsLocation(new LocationLatchCapture(helper, locations, latch));
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            LocationHelper.log.log(e.toString(), 4);
                            // An interrupted wait counts as having no fresh location, which leads
                            // to the cached fallback below.
                            locations[0] = null;
                        }
                        location = locations[0];
                    } else if (helper.fusedClient != null) {
                        Location[] locations = {null};
                        CountDownLatch latch = new CountDownLatch(1);
                        helper.requestFusedLocation(new LocationLatchWaiter(helper, locations, latch));
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            LocationHelper.log.log(e.toString(), 4);
                            locations[0] = null;
                        }
                        location = locations[0];
                    } else {
                        // With neither Play services nor a fused client, the last known location
                        // is used without waiting.
                        location = helper.getBestLastLocation();
                    }
                    // Falls back to the helper's cached location, which can itself be null.
                    if (location == null) {
                        location = helper.lastLocation;
                    }
                }
            }
            synchronized (campaignManager) {
                for (Campaign campaign : campaignManager.campaigns) {
                    for (EventGroup group : campaign.triggerConfig.groups) {
                        // Without flag 3 in booleanLogic, every event of the group is processed. With
                        // it, processing stops after the first event whose triggered is false.
                        if (!FlagUtil.hasFlag(group.booleanLogic, 3)) {
                            for (EventItem e : group.events) {
                                campaignManager.processEvent(log, e, location);
                            }
                        } else {
                            // Events are processed in order as long as the previous one matched
                            List<EventItem> events = group.events;
                            boolean isAMatch = true;
                            if (events != null) {
                                // Processing stops once an event stays untriggered. For example,
                                // with three events where the second ends with triggered false,
                                // the third is not processed for this log.
                                for (int i = 0; i < events.size() && isAMatch; i++) {
                                    EventItem event = events.get(i);
                                    campaignManager.processEvent(log, event, location);
                                    isAMatch = event.triggered;
                                }
                            }
                        }
                    }
                }
            }
            List<Campaign> campaigns;
            synchronized (campaignManager) {
                AppInfo.logger.debug(" / App launch count : " + campaignManager.appLaunchCount);
                // Collects only campaigns whose triggers are met on this pass.
                campaigns = new ArrayList<>();
                for (Campaign campaign : campaignManager.campaigns) {
                    // The previous trigger state is read before evaluateTriggers and
                    // updateTriggerState can change it.
                    boolean wasTriggered = campaign.isTriggered;
                    // Already triggered campaigns are only evaluated again when repeatable
                    if (wasTriggered && !campaign.isTriggerRepeatable()) {
                        continue;
                    }
                    boolean triggersMet = campaign.evaluateTriggers(location, campaignManager.appLaunchCount);
                    campaignManager.updateTriggerState(campaign);
                    if (triggersMet) {
                        // TriggersReached is logged on a campaign's first trigger, and on later
                        // triggers only when its trigger config is enabled. A repeatable, already
                        // triggered campaign with enabled false is still persisted and collected,
                        // but nothing is logged.
                        if (!wasTriggered || campaign.triggerConfig.enabled) {
                            sessionManager.logAutomaticWithDetails(logType, "FALogNameTriggersReached", campaign.identifier);
                        }
                        campaign.isTriggered = true;
                        // Persists the triggered flag at once, so a non-repeatable campaign is
                        // skipped on later logs even after a restart that reloads state from
                        // storage.
                        campaignManager.database.updateCampaignState(campaign);
                        campaigns.add(campaign);
                    }
                }
            }
            synchronized (campaignManager) {
                for (EventCondition condition : campaignManager.getEventConditions()) {
                    // Conditions are processed after trigger evaluation, so they do not affect
                    // which campaigns were collected above.
                    campaignManager.processCondition(log, condition, location);
                }
            }
            List<Campaign> refusedCampaigns = campaignManager.applyState(sessionManager);
            List<Campaign> acceptedCampaigns = new ArrayList<Campaign>(campaigns);
            // Splits the triggered list by the list that applyState returns, using
            // Campaign.equals. For example, triggered {A, B} and returned {B, C} give
            // acceptedCampaigns {B}, and only A is enqueued for display.
            acceptedCampaigns.retainAll(refusedCampaigns);
            campaigns.removeAll(refusedCampaigns);
            logger.debug("Log " + log.name + " triggered the following campaigns:\n" + campaigns);
            campaignDisplayManager.enqueueCampaigns(campaigns);
            for (Campaign campaign : acceptedCampaigns) {
                if (campaign.isTriggerRepeatable()) {
                    // Resetting the flag lets a repeatable campaign trigger again on a later log.
                    campaign.isTriggered = false;
                }
                if (database.markCampaignViewed(campaign)) {
                    // Geofences of the campaign are removed only when marking it viewed reports
                    // true.
                    geofenceManager.removeGeofencesOfAreaSet(campaign);
                }
            }
        }
        // This check comes after the campaign work, so a log with no session can still trigger
        // campaigns but skips the connection-state post.
        if (log.sessionLocalId == -1) {
            logger.log("No session, discarding log \"" + log.name + "\"", 3);
            return;
        }
        pendingActionHandler.postConnectionState(false);
    }
}
