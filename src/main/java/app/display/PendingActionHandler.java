/*
 * Runs the SDK's deferred network work on one background HandlerThread, where messages posted to
 * handler arrive one at a time in handleMessage. Each message first passes a deployment
 * authentication check, which reruns after four hours or when the app id flag is set, and then an
 * optional configured delay gate. Only then is the work chosen by msg.what run. The main path,
 * executePendingActions, fetches missing session ids and uploads sessions with their logs, batched
 * attributes, stored GDPR requests and the push token, and it queues itself again through
 * scheduleExecution when any step fails. loadCampaigns matches the stored campaign table to the
 * server list and prefetches template assets. The pending SharedPreferences file holds state
 * across runs: the last execution start, the auth timestamp and the campaign reload flag.
 */
package app.display;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.network.DeviceUtils;
import app.analytics2.ActionParcel;
import app.analytics2.SdkState;
import app.analytics2.UrlManager;
import app.campaigns.content.Campaign;
import app.campaigns.content.InAppTemplateCampaign;
import app.geofence.GeofenceManager;
import app.analytics2.crash.HeapDumpManager;
import app.analytics2.crash.HeapDumpTask;
import app.analytics.log.LogEntry;
import app.analytics.log.Session;
import app.analytics.log.SessionManager;
import push.message.PushMessageStore;
import app.net.CampaignRequest;
import app.net.ConfigurationRequest;
import app.net.FaidRequest;
import app.net.FileCacheUtils;
import app.net.RemoteService;
import app.net.RequestPayload;
import app.net.SessionsRequest;
import app.net.UserDataRequest;
import push.token.TokenManager;
import app.campaign.storage.CampaignColumns;
import app.campaign.storage.CampaignDataStore;
import app.analytics.attributes.CustomAttribute;
import app.analytics.attributes.UserAttributes;
import app.analytics.util.Logger;
import app.config.ConfigPreferences;
import app.util.FlagUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the pending actions (session ids, sessions and logs, attributes, GDPR requests, push token, campaigns)
 * on a background thread.
 */
public class PendingActionHandler implements Handler.Callback {

    public static final Logger logger = new Logger(PendingActionHandler.class);
    /**
     * How often is a reauthentication required (in milliseconds).
     */
    private static final int AUTH_FREQ = 4 * 60 * 60 * 1000; // every 4 hours
    /**
     * How long will we wait before executing the queue (in milliseconds).
     */
    private static final int PENDING_ACTIONS_DELAY = 10000;
    public final Context context;
    public final Handler handler;
    public final PushMessageStore messageStore;
    public final ConfigPreferences appPreferences;
    public final CampaignDataStore database;
    public final HeapDumpManager heapDumpManager;
    public final UrlManager urlManager;
    /**
     * The time of the last successful authentication.
     */
    public Long authTimestamp;
    public final GeofenceManager geofenceManager;
    /**
     * Set when scheduleExecution queues a type-1 message and cleared at the start of
     * executePendingActions, so scheduleExecution queues no second message while its own is still
     * waiting; triggerExecution and cancelScheduledExecution remove messages without changing it.
     */
    public boolean executionScheduled;
    public final CampaignDisplayManager notifier;
    public final RemoteService apiService;
    /**
     * The constructor does not set this; while it is null, loadCampaigns stores new campaigns
     * without logging their receipt.
     */
    public SessionManager eventLogger;
    /**
     * This helps to keep the time at which the pending connections requests have been executed or not.
     */
    public final SharedPreferences pendingPrefs;
    /**
     * Sends the push notification token to the server.
     */
    public final TokenManager tokenManager;
    public final UserAttributes userAttributes;

    /**
     * Constructor.
     *
     * @param context           a context.
     * @param database          a database to access in background.
     * @param notifier          a provider to notify the in-app campaigns in background.
     * @param urlManager        a factory used to build and maintain all urls.
     * @param tokenManager      allows the device to send notification tokens to the server.
     * @param apiService        an access to the remote services.
     * @param messageStore      a store used when inserting campaigns.
     * @param userAttributes    the user's attributes and ids.
     * @param appPreferences    a set of preferences to manage the app's configurations.
     * @param heapDumpManager   a manager which manages the heap dump.
     * @param geofenceManager   refreshed after the campaigns have been loaded.
     */
    public PendingActionHandler(Context context, CampaignDataStore database,
                                CampaignDisplayManager notifier, UrlManager urlManager,
                                TokenManager tokenManager, RemoteService apiService, PushMessageStore messageStore,
                                UserAttributes userAttributes, ConfigPreferences appPreferences,
                                HeapDumpManager heapDumpManager, GeofenceManager geofenceManager) {
        super();

        // Each instance starts its own looper thread, so handleMessage and everything it calls run
        // off the caller's thread and never overlap with each other.
        HandlerThread thread = new HandlerThread(PendingActionHandler.class.getCanonicalName() + "Thread");
        thread.start();

        // This object is the handler's callback, so every message sent to handler, delayed or not,
        // is handled by handleMessage on the new thread.
        this.handler = new Handler(thread.getLooper(), this);

        this.context = context;
        this.database = database;
        this.notifier = notifier;
        this.urlManager = urlManager;
        this.pendingPrefs = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
        this.tokenManager = tokenManager;
        this.apiService = apiService;
        this.messageStore = messageStore;
        this.userAttributes = userAttributes;
        this.appPreferences = appPreferences;
        this.heapDumpManager = heapDumpManager;
        this.geofenceManager = geofenceManager;

        // A stored value of zero on first use makes now minus authTimestamp exceed AUTH_FREQ, so
        // the first handled message always authenticates.
        authTimestamp = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE).getLong("com.dorbevex.prefs.auth.timestamp", 0);

        // Hands this instance to the attributes object, so the attributes object holds a reference
        // back to this handler.
        userAttributes.pendingActionHandler = this;
    }

    /**
     * Queues a type-1 message for executePendingActions, spaced at least PENDING_ACTIONS_DELAY
     * after the start of the last run; the guard flag turns repeated failure reports into a single
     * queued message.
     */
    public final void scheduleExecution() {
        if (!executionScheduled) {
            executionScheduled = true;
            long lastExecTime = pendingPrefs.getLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", 0);
            // Example: the last run started at t=1000 and now is t=4000, so delay = 1000 + 10000 -
            // 4000 = 7000 ms. With no recorded run the delay is zero, and a deadline already past
            // gives a negative value that is clamped to zero below.
            int delay = (lastExecTime == 0) ? 0 : (int) ((lastExecTime + PENDING_ACTIONS_DELAY) - System.currentTimeMillis());
            if (delay < 0) {
                delay = 0;
            }
            logger.debug("Set an 'execute pending actions' alarm with a delay of " + delay + "ms");
            handler.sendEmptyMessageDelayed(1, delay);
        }
    }

    /**
     * Execute the pending actions: session ids, sessions and logs, attributes, GDPR requests and push token.
     */
    @SuppressLint("CommitPrefEdits")
    public final void executePendingActions() {
        logger.debug("executePendingActions()");

        // Clearing the flag first lets a failing step further down call scheduleExecution again.
        // The start time written here is the point from which scheduleExecution measures its
        // ten-second spacing.
        executionScheduled = false;
        pendingPrefs.edit().putLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", System.currentTimeMillis()).apply();

        // Without a network nothing is sent and nothing is queued again from here; a later
        // connectivity message (what 0) can start the work once the device is back online.
        if (!DeviceUtils.isNetworkAvailable(context)) {
            logger.debug("Cannot execute pending actions, no connectivity");
            return;
        }

        // Refresh campaigns if needed
        if (pendingPrefs.getBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", false))
            loadCampaigns(false);

        // Retrieve the session ids of the opt-in sessions that have none yet
        List<Session> sessionsToComplete;
        // Only opt-in sessions whose session_id is null or empty are read, newest first. The
        // cursor is read fully and closed while the database lock is held.
        synchronized (database) {
            sessionsToComplete = new ArrayList<>();
            Cursor cursor = database.getDatabase()
                    .query("sessions", null, "( is_opt_in =1 )AND ( session_id IS NULL OR session_id = '' )", new String[0],
                    null, null, "_id DESC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        sessionsToComplete.add(new Session(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Starts true so that an empty list counts as success; each session ANDs its own outcome
        // into it.
        boolean sessionIdsRetrieved = true;
        for (Session session : sessionsToComplete) {
            boolean sessionIdRetrieved;
            // When the API id is not granted, nothing is requested and the session counts as done,
            // so it does not force a new run. Its id stays null and the update below only logs
            // that fact.
            if (SdkState.isApiIdGranted()) {
                URL url;
                synchronized (apiService.urlManager) {
                    url = apiService.urlManager.buildUrl("/api/sessionId");
                }
                ConfigurationRequest request = new ConfigurationRequest(apiService.environment, session, url);
                RequestPayload response = apiService.requester.sendRequest(request);
                sessionIdRetrieved = false;
                if (response != null) {
                    JSONObject body = (JSONObject) response.payload;
                    if (body != null) {
                        try {
                            // success is read before errorCode, so a response without a success
                            // key goes to the outer catch and leaves the session counted as not
                            // retrieved.
                            boolean success = body.getBoolean("success");
                            try {
                                // An errorCode of 1 sets the API id status to 2 even when success
                                // is true; a response without errorCode is ignored by the inner
                                // catch.
                                if (body.getInt("errorCode") == 1) {
                                    SdkState.setApiIdStatus(2);
                                    RemoteService.log.log("Could not get session Id because api key is invalid.", 4);
                                }
                            } catch (JSONException ignored) {
                                // the response has no error code
                            }
                            if (success) {
                                // A success response that lacks result.sessionId throws to the
                                // outer catch, so sessionIdRetrieved stays false and this run
                                // reports a failure.
                                session.sessionId = body.getJSONObject("result").getString("sessionId");
                                sessionIdRetrieved = true;
                            }
                        } catch (JSONException e) {
                            RemoteService.log.error("Cannot read JSON for SessionId request", e);
                        }
                    }
                }
            } else {
                sessionIdRetrieved = true;
            }

            if (sessionIdRetrieved) {
                // Update the session_id with the one sent by the server
                synchronized (database) {
                    if (session != null) {
                        String sessionId = session.sessionId;
                        if (sessionId != null) {
                            ContentValues values = new ContentValues();
                            values.put("session_id", sessionId);
                            values.put("id_date", Long.valueOf(new Date().getTime()));
                            String[] args = {String.valueOf(session.sessionLocalId)};
                            // The row is matched on session_local_id and stamped with the time the
                            // server id was stored.
                            database.getDatabase().update("sessions", values, "session_local_id=?", args);
                        } else {
                            CampaignDataStore.logger.debug("Cannot set the session id to the following Session : " + session.toString());
                        }
                    }
                }
            }

            sessionIdsRetrieved &= sessionIdRetrieved;
        }

        // Send the sessions and their logs
        boolean result = !sessionIdsRetrieved | !sendSessionsAndLogs();

        // Send pending attributes requests
        List<CustomAttribute> userAttributes = database.getUserAttributes();
        // The session upload above is joined with a non-short-circuit |, so it runs even when a
        // session id was missing. result now collects the failure of each step. The attribute
        // result starts true, so an empty table counts as success.
        boolean uploadAttributeValuesResult = true;
        if (userAttributes.size() == 0) {
            logger.debug("No attributes to upload, skipping");
        } else {
            // Large amounts of attributes are uploaded in several batches
            if (userAttributes.size() >= 449) {
                // From 449 pending attributes up, uploads repeat. Each successful call deletes the
                // attributes it was given and rereads the table, so the loop ends when the table
                // is empty or at the first failed upload.
                while (!userAttributes.isEmpty()) {
                    boolean requestUploadAttributeValues = apiService.uploadAttributeValues(userAttributes, this.userAttributes.id);
                    uploadAttributeValuesResult &= requestUploadAttributeValues;
                    if (requestUploadAttributeValues) {
                        database.deleteUserAttributes(userAttributes);
                        userAttributes = database.getUserAttributes();
                    } else {
                        break;
                    }
                }
                if (uploadAttributeValuesResult) {
                    // A fresh read must find the table empty before the batched upload counts as
                    // success; attributes that are still stored turn it into a failure.
                    uploadAttributeValuesResult = database.getUserAttributes().isEmpty();
                }
            } else {
                // Below 449, a single upload is tried, and the attributes are deleted only when it
                // succeeds, so a failure keeps them for the next run.
                uploadAttributeValuesResult = apiService.uploadAttributeValues(userAttributes, this.userAttributes.id);
                if (uploadAttributeValuesResult) {
                    database.deleteUserAttributes(userAttributes);
                }
            }
        }
        result |= !uploadAttributeValuesResult;

        // Send pending GDPR requests
        List<ActionParcel> results;
        // Each stored GDPR row is read under the database lock and turned into a parcel. Its type
        // string becomes a number, because the parcel stores the type in numeric form.
        synchronized (database) {
            results = new ArrayList<>();
            Cursor cursor = database.getDatabase().query("gdpr", null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String token = cursor.getString(cursor.getColumnIndex("token"));
                        String typeName = cursor.getString(cursor.getColumnIndex("type"));
                        String date = cursor.getString(cursor.getColumnIndex("date"));
                        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                        // 1 for an access request, 2 otherwise
                        int type = typeName.equals("ACCESS_DATA") ? 1 : 2;
                        results.add(new ActionParcel(identifier, date, token, type));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        boolean isSuccess = true;
        // Each request is tried even after an earlier one fails. sendGdprData deletes the row of
        // each success, so only the failed rows are tried again next run.
        if (results.size() > 0) {
            for (ActionParcel parcel : results) {
                boolean success = sendGdprData(parcel);
                if (!success) {
                    isSuccess = false;
                }
            }
        }
        result |= !isSuccess;

        // Send pending push token
        boolean pushEnabled = SdkState.isAllowed();
        // A change in the allowed state since the last run clears lastToken, which makes the check
        // below resend the current token under the new state.
        if (tokenManager.allowed != pushEnabled) {
            tokenManager.allowed = pushEnabled;
            tokenManager.lastToken = null;
        }
        // The token is sent only when a token exists and lastToken is null; in every other case
        // this step counts as done.
        boolean tokenSent = (tokenManager.lastToken == null && tokenManager.token != null) ? tokenManager.sendNotificationToken() : true;
        result |= !tokenSent;

        if (result) {
            // Any failed step queues one more run, spaced from the start of this run by
            // scheduleExecution.
            scheduleExecution();
        }
    }

    /**
     * Retrieve campaigns data from the web.
     *
     * @param triggerDisplay whether the display manager is notified that the campaigns were updated.
     * @return false when the campaigns could not be received, true otherwise.
     */
    public final boolean loadCampaigns(boolean triggerDisplay) {
        // Campaigns are off on a watch. Otherwise the stored switch decides, defaulting to on, and
        // they are also on when the preferences are not yet available.
        boolean campaignsEnabled;
        if (SdkState.isWatch()) {
            campaignsEnabled = false;
        } else {
            SharedPreferences prefs = SdkState.INSTANCE.preferences;
            campaignsEnabled = prefs == null ? true : prefs.getBoolean("com.followanalytics.campaign.enable", true);
        }

        // Returning true when campaigns are disabled tells callers there is nothing to retry, and
        // it leaves the reload flag and the stored campaigns unchanged.
        if (!campaignsEnabled)
            return true;

        // Save that the request for campaigns is pending
        pendingPrefs.edit().putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", true).apply();

        // Starts empty, so a missing or failed response reads as the server listing no campaigns.
        List<Campaign> campaigns = new ArrayList<>();
        boolean received = false;
        // received becomes true only for a response whose success is true and whose result parses;
        // success false, a null response or bad JSON leave it false.
        if (SdkState.isApiIdGranted()) {
            URL url;
            synchronized (apiService.urlManager) {
                url = apiService.urlManager.buildUrl("/api/campaigns");
            }
            CampaignRequest request = new CampaignRequest(apiService.environment, url);
            RequestPayload response = apiService.requester.sendRequest(request);
            if (response != null) {
                JSONObject body = (JSONObject) response.payload;
                if (body != null) {
                    try {
                        if (body.getBoolean("success")) {
                            campaigns = Campaign.fromJsonList(body.getJSONObject("result"), apiService);
                            received = true;
                        }
                    } catch (JSONException e) {
                        RemoteService.log.error("Cannot read JSON for Campaigns request", e);
                    }
                }
            }
        }

        // Reset the request once answered; a failed one stays pending for the next run
        pendingPrefs.edit().putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", !received).apply();

        if (campaigns.isEmpty())
            logger.debug("No remote campaigns ongoing.");

        // Stored campaigns are keyed by identifier, each with its trigger configuration attached.
        // When two rows share an identifier, the later row replaces the earlier one in the map.
        HashMap<String, Campaign> stored;
        synchronized (database) {
            stored = new HashMap<>();
            Cursor cursor = database.getDatabase().query("campaigns", null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        Campaign campaign = database.cursorMapper.toCampaign(cursor);
                        if (campaign != null) {
                            campaign.triggerConfig = database.getTriggerConf(campaign);
                            if (stored.put(campaign.identifier, campaign) != null) {
                                CampaignDataStore.logger.debug("Found problem with adding a campaign. A previously campaign was added. It will overwrite the campaign");
                            }
                        } else {
                            CampaignDataStore.logger.debug("Error found, could not fetch the campaign from Database.");
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Delete the stored campaigns that are no longer sent by the server
        if (!stored.isEmpty()) {
            // After this loop, stored holds only the campaigns that the server list no longer
            // contains.
            for (Campaign campaign : campaigns) {
                stored.remove(campaign.identifier);
            }
        }
        // Every stored campaign missing from the server list is deleted. After a failed request
        // the stored campaigns are kept.
        for (Campaign campaign : received ? stored.values() : new ArrayList<Campaign>()) {
            campaign.delete(database);
        }

        // Each campaign in the server list is offered for insert. A negative id and a constraint
        // exception both mean the campaign is already stored, and only a newly inserted row is
        // logged as received.
        for (Campaign campaign : campaigns) {

            try {
                long newid = database.insertCampaign(campaign, messageStore);
                if (newid < 0) {
                    logger.debug("Campaign already exists in db : " + campaign.identifier);
                } else if (eventLogger != null) {
                    eventLogger.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameDidReceiveTheCampaign", campaign.identifier);
                }
            } catch (SQLiteConstraintException e) {
                logger.debug("Campaign already exists in db : " + campaign.identifier);
            }
        }

        FileCacheUtils.initDirectories(context);

        List<InAppTemplateCampaign> templateCampaigns;
        // Reads the stored template campaigns that are not yet viewed and whose end date has not
        // passed, newest first. Only the rows that map to the template type are kept.
        synchronized (database) {
            templateCampaigns = new ArrayList<>();
            // The end_date bound is the current time in epoch milliseconds, passed as a string
            // argument to the query.
            String[] args = {"faiatemplate", Long.toString(new Date().getTime())};
            Cursor cursor = database.getDatabase()
                    .query("campaigns", CampaignColumns.columns, "type  =  ? AND end_date >= ? AND viewed = 0", args, null,
                    null, "_id DESC");
            if (cursor != null) {
                List<InAppTemplateCampaign> loaded;
                try {
                    List<Campaign> storedTemplates = database.readCampaigns(cursor);
                    loaded = new ArrayList<>();
                    for (Campaign campaign : storedTemplates) {
                        if (campaign.type == Campaign.Type.IN_APP_TEMPLATE) {
                            loaded.add((InAppTemplateCampaign) campaign);
                        }
                    }
                } finally {
                    cursor.close();
                }
                // If the query returns no cursor, the list stays empty and no templates are
                // checked.
                templateCampaigns = loaded;
            }
        }
        logger.debug("Loaded " + templateCampaigns.size() + " InApp template campaigns");

        // Only campaigns whose cached files are not ready go to downloadTemplates. The download
        // result is not checked here, so a failed download does not change what this method
        // returns.
        List<InAppTemplateCampaign> toDownload = new ArrayList<>();
        for (InAppTemplateCampaign campaign : templateCampaigns) {
            if (!FileCacheUtils.isCampaignReady(campaign)) {
                toDownload.add(campaign);
            }
        }
        apiService.downloadTemplates(toDownload, true);

        // The display manager's handler gets message 1 only when the caller asks for it, as the
        // recurring retrieval (what 2) does. executePendingActions passes false, so its reloads
        // give no notice.
        if (triggerDisplay) {
            logger.debug("notify campaigns updated");
            notifier.handler.sendEmptyMessage(1);
        }
        // Geofences are synced and the finish broadcast is sent even after a failed request, based
        // on the campaigns now stored.
        geofenceManager.syncGeofences();
        context.sendBroadcast(new Intent("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED"));
        logger.debug("notifyInAppRequestFinished");

        // handleMessage queues a new run when this is false. executePendingActions ignores the
        // value and instead relies on the reload flag still being set.
        return received;
    }

    /**
     * Send the user data to the web.
     *
     * @param request the detailed information regarding the data.
     * @return a boolean indicating if the sending was a success.
     */
    public final boolean sendGdprData(ActionParcel request) {
        boolean userDataRequest;
        if (SdkState.isApiIdGranted()) {
            // The request is given both the collect and the erasure URL, and the parcel it carries
            // holds the numeric access type.
            UserDataRequest dataRequest = new UserDataRequest(apiService.environment, request,
                    apiService.urlManager.buildUrl("/api/gdpr/collect"), apiService.urlManager.buildUrl("/api/gdpr/erasure"));
            RequestPayload response = apiService.requester.sendRequest(dataRequest);
            if (response != null) {
                JSONObject body = (JSONObject) response.payload;
                // optBoolean treats a missing or non-boolean success as failure, so a malformed
                // body never throws here.
                userDataRequest = body != null && body.optBoolean("success", false);
            } else {
                userDataRequest = false;
            }
        } else {
            userDataRequest = false;
        }

        // Only a confirmed success removes the stored row, matched by token. On failure the row
        // stays, and executePendingActions sends it again.
        if (userDataRequest) {
            synchronized (database) {
                String[] args = {String.valueOf(request.token)};
                database.getDatabase().delete("gdpr", "token=?", args);
            }
        }

        return userDataRequest;
    }

    /**
     * Send the different {@link Session}s to the web with their unsent logs, then deletes the closed sessions whose logs have all been sent.
     *
     * @return false if the request failed or if some logs could not be part of this request.
     */
    public final boolean sendSessionsAndLogs() {
        // success turns false whenever unsent logs are left out of this request, even when the
        // upload itself succeeds, so the caller queues another run for the rest.
        boolean success = true;
        // A budget of logs shared by all sessions in one request, counted down once for each log
        // added to any session.
        int logCountLimit = 100;
        boolean limitReached = false;
        boolean logAdded = false;

        List<Session> sessions = new ArrayList<>();

        for (Session s : database.getOptInSessions()) {
            // The JSON size of the sessions already accepted; it is recomputed for each session
            // and added to the current session's size in the limit check below.
            int sessionsJsonLength = SessionsRequest.sessionsToJson(sessions).toString().getBytes().length;

            // Read the unsent logs of the session
            int fetchLimit = logCountLimit + 1;
            List<LogEntry> logs;
            synchronized (database) {
                logs = new ArrayList<>();
                // Reads this session's unsent logs (log_sent 0) in the order they were inserted.
                String[] args = {Integer.toString(0), String.valueOf(s.sessionLocalId)};
                Cursor cursor = database.getDatabase()
                        .query("logs", null, "log_sent=? AND session_local_id=?", args, null, null, "_id ASC");
                if (cursor != null) {
                    try {
                        for (int count = 0; cursor.moveToNext() && count <= fetchLimit; count++) {
                            logs.add(LogEntry.fromCursor(cursor));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // Reading more logs than the remaining budget means some of them stay behind, so
            // success is cleared and the last log read is dropped.
            if (logs.size() > logCountLimit) {
                logs.remove(logs.size() - 1);
                success = false;
            }
            ArrayList<LogEntry> sessionLogs = new ArrayList<>();
            // The list is attached before it is filled, so sessionToJson below measures the
            // session with the logs added so far.
            s.logs = sessionLogs;
            for (LogEntry log : logs) {
                // The check needs logAdded, so the first log is always kept even if it alone
                // exceeds a limit. Example: with 64000 bytes of earlier sessions and this session
                // at 1200 bytes, 65200 > 65000 stops the loop once a log exists.
                int sessionJsonLength = SessionsRequest.sessionToJson(s).toString().getBytes().length;
                // Stop at the log count or payload size limit, once at least one log has been added
                if ((logCountLimit <= 0 || sessionJsonLength + sessionsJsonLength > 65000) && logAdded) {
                    success = false;
                    limitReached = true;
                    break;
                }
                sessionLogs.add(log);
                logCountLimit--;
                logAdded = true;
            }
            // Sessions with no selected logs are left out of the request.
            if (!sessionLogs.isEmpty()) {
                sessions.add(s);
            }
            // Once a limit is reached, no further sessions are read in this run.
            if (limitReached) {
                break;
            }
        }

        boolean newSessionSuccess;

        logger.debug("Found sessions to send : " + sessions);
        // Without a granted API id nothing is sent, but the upload counts as done, so the marking
        // and cleanup below still run.
        if (SdkState.isApiIdGranted()) {
            if (sessions.size() != 0) {
                URL url;
                synchronized (apiService.urlManager) {
                    url = apiService.urlManager.buildUrl("/api/logs");
                }
                SessionsRequest request = new SessionsRequest(apiService.environment, sessions, url);
                RequestPayload response = apiService.requester.sendRequest(request);
                if (response != null) {
                    JSONObject body = (JSONObject) response.payload;
                    if (body != null) {
                        try {
                            newSessionSuccess = body.getBoolean("success");
                        } catch (JSONException e) {
                            RemoteService.log.debug("Cannot read JSON for SessionId request " + e);
                            newSessionSuccess = false;
                        }
                    } else {
                        newSessionSuccess = false;
                    }
                } else {
                    newSessionSuccess = false;
                }
            } else {
                RemoteService.log.debug("No session to send, skipping");
                newSessionSuccess = true;
            }
        } else {
            newSessionSuccess = true;
        }

        // A failed upload returns before any log is marked, so all the selected logs are sent
        // again next run.
        if (!newSessionSuccess) {
            return false;
        }

        for (Session s : sessions) {
            // Each log returned by getActiveLogs is marked as sent by its row id, with one update
            // per log under the database lock.
            List<LogEntry> logs = s.getActiveLogs();
            for (LogEntry log : logs) {
                synchronized (database) {
                    ContentValues values = new ContentValues();
                    values.put("log_sent", Integer.valueOf(1));
                    String[] args = {String.valueOf(log.databaseId)};
                    database.getDatabase().update("logs", values, "_id=?", args);
                }
            }
        }

        // Delete closed sessions for which all logs have been sent
        for (Session session : database.getOptInSessions()) {
            // A closed session is deleted with all of its logs only when it has logs and none of
            // them is still active. A closed session with no logs at all is kept.
            if (session.closed) {
                session.logs = database.getLogs(session.sessionLocalId);
                if (session.getActiveLogs().size() == 0 && session.logs.size() > 0) {
                    synchronized (database) {
                        String[] sessionArgs = {String.valueOf(session.sessionLocalId)};
                        database.getDatabase().delete("sessions", "session_local_id=? AND closed=1", sessionArgs);
                        String[] logArgs = {String.valueOf(session.sessionLocalId)};
                        database.getDatabase().delete("logs", "session_local_id=?", logArgs);
                    }
                    logger.debug("Deleted session and logs : " + session);
                }
            }
        }
        return success;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each message first passes authentication and the configured delay gate. msg.what is
        // dispatched only after both pass, and true is always returned, so the message counts as
        // handled even when it was dropped.
        boolean result;
        long now = System.currentTimeMillis();

        // Requests authentication every 4 hours or if the app id has changed
        boolean elapsedTimeReached = (now - authTimestamp) >= AUTH_FREQ;
        SdkState sdkState = SdkState.INSTANCE;
        boolean appIdChanged = sdkState.dorbeVexIdChanged;
        // When neither condition holds, result is true and control goes straight to the delay
        // gate.
        if (!elapsedTimeReached && !appIdChanged) {
            result = true;
        } else {
            SdkState.setShouldAuthenticate(true);
            if (appIdChanged) {
                synchronized (SdkState.class) {
                    // The changed flag is cleared under the SdkState class lock before the
                    // request. After a failed request, only the elapsed time can trigger another
                    // attempt.
                    sdkState.dorbeVexIdChanged = false;
                }
            }

            // The URL manager's settings are reloaded before the stored should-authenticate switch
            // is read and the deployment URL is built.
            this.urlManager.loadSettings();
            // When the stored switch is off, the request is skipped and counted as success, which
            // also refreshes authTimestamp below.
            if (!sdkState.preferences.getBoolean("com.followanalytics.android.should_authenticate", true)) {
                result = true;
            } else {
                UrlManager urls = apiService.urlManager;
                URL url;
                synchronized (urls) {
                    // The URL is the scheme, then "://auth" or "://" depending on
                    // useDotPrefix, then the environment suffix, the domain and /api/deployment.
                    url = urls.toUrl(new StringBuilder().append(urls.protocol).append(urls.useDotPrefix ? "://auth" : "://")
                            .append(urls.getEnvironmentSuffix()).append(urls.getDomainPrefix()).append("/api/deployment").toString());
                }
                FaidRequest request = new FaidRequest(apiService.environment, url);
                RequestPayload response = apiService.requester.sendRequest(request);
                // result stays false unless the body reports success; a null response or a null
                // body blocks the dispatch of this message.
                result = false;
                if (response != null) {
                    JSONObject body = (JSONObject) response.payload;
                    if (body != null) {
                        try {
                            if (body.getBoolean("success")) {
                                JSONObject deployment = body.getJSONObject("result");
                                String countryCode = deployment.getString("countryCode");
                                String serviceDomain = deployment.getString("service_domain");
                                // Empty countryCode or service_domain values are ignored, while a
                                // missing key throws and sets the API id status to 2. The two
                                // marker domains set statuses 3 and 2 instead of being stored.
                                if (!TextUtils.isEmpty(countryCode)) {
                                    apiService.core.setCountryCode(countryCode);
                                }
                                if (!TextUtils.isEmpty(serviceDomain)) {
                                    if (serviceDomain.equals(RemoteService.disallowedMarker)) {
                                        SdkState.setApiIdStatus(3);
                                    } else if (serviceDomain.equals(RemoteService.invalidMarker)) {
                                        SdkState.setApiIdStatus(2);
                                    } else {
                                        // Any other domain is stored as the redirection token
                                        urls.redirectionToken = serviceDomain;
                                        // The redirection token is also written to the URL
                                        // manager's own preferences file, so it persists beyond
                                        // this object's lifetime.
                                        urls.context.getSharedPreferences("url_manager.preferences", 0).edit()
                                                .putString("com.dorbevex.prefs.key_redirection_token", urls.redirectionToken)
                                                .apply();
                                        SdkState.setApiIdStatus(1);
                                    }
                                }
                                result = true;
                            }
                        } catch (JSONException e) {
                            SdkState.setApiIdStatus(2);
                            RemoteService.log.error("Cannot read JSON for Subdomain request", e);
                            result = false;
                        }
                    }
                }
                // Should-authenticate is cleared whether or not the request succeeded.
                SdkState.setShouldAuthenticate(false);
            }
            // Only a successful or skipped authentication updates the timestamp, both in memory
            // and in the pending preferences, which restarts the four-hour interval.
            if (result) {
                authTimestamp = System.currentTimeMillis();
                context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE).edit().putLong("com.dorbevex.prefs.auth.timestamp", authTimestamp).apply();
            }
        }

        // A failed authentication drops this message without queuing a retry.
        if (result) {
            boolean allowed;
            // Check configuration
            SharedPreferences prefs = sdkState.preferences;
            // If there is a delay set and the last call has not passed a delay yet, then don't do anything
            if (prefs != null) {
                // A zero delay turns the gate off. Otherwise the first message only records a
                // start time and is dropped, and later messages pass once more than delay ms
                // separate now from that time. Example: with delay 60000, a time stored 30000 ms
                // ago blocks and one stored 70000 ms ago passes.
                long delay = prefs.getLong("com.followanalytics.android.delay", 0);
                if (delay == 0) {
                    allowed = true;
                } else {
                    long lastTime = sdkState.preferences.getLong("com.followanalytics.android.lastime", 0L);
                    if (lastTime == 0L) {
                        // Start counting the delay from now
                        allowed = false;
                        long currentTime = System.currentTimeMillis();
                        SharedPreferences lastTimePrefs = sdkState.preferences;
                        if (lastTimePrefs != null) {
                            SharedPreferences.Editor editor = lastTimePrefs.edit();
                            editor.putLong("com.followanalytics.android.lastime", currentTime);
                            editor.apply();
                        }
                    } else {
                        // Math.abs makes a stored time that lies in the future count by its
                        // distance as well.
                        allowed = Math.abs(System.currentTimeMillis() - lastTime) > delay;
                    }
                }
            } else {
                // Without preferences, every message is dropped at this point.
                allowed = false;
            }

            if (allowed) {

                int index = msg.what;
                Bundle bundle = msg.getData();

                // false means the action failed and should be retried through scheduleExecution;
                // any branch that leaves it alone counts as done.
                boolean execute = true;

                if (0 == index) {
                    // connectivity check
                    boolean state = (Boolean) msg.obj;
                    // A connected state cancels any queued run and runs the work now. A
                    // disconnected report only queues a spaced run, and only when the network
                    // check still passes. With no network nothing happens.
                    if (DeviceUtils.isNetworkAvailable(context)) {
                        if (state) {
                            cancelScheduledExecution();
                            executePendingActions();
                        } else {
                            scheduleExecution();
                        }
                    }
                } else if (1 == index) {
                    // scheduled execution
                    executePendingActions();
                } else if (2 == index) {
                    // recurring retrieval
                    execute = loadCampaigns(true);
                } else if (3 == index) {
                    // immediate template retrieval
                    if (bundle != null) {
                        // The template is downloaded right away, and the campaign is shown from
                        // this thread rather than queued.
                        InAppTemplateCampaign campaign = bundle.getParcelable("com.dorbevex.android.internal.object.campaigns");
                        if (campaign != null) {
                            boolean success = apiService.downloadTemplates(Arrays.asList(campaign), false);
                            if (success) {
                                // A failed download is only logged; execute stays true, so the
                                // download is not retried.
                                campaign.show(context);
                            } else {
                                logger.debug("Could not load in-app template for campaign " + campaign.identifier);
                            }
                        }
                    }
                } else if (4 == index) {
                    // push token registration
                    if (bundle != null) {
                        // The token is sent only when it differs from lastToken. An unchanged or
                        // null token sets execute to false, which queues a run of the pending
                        // actions.
                        String token = tokenManager.token;
                        boolean changed = token != null && !token.equals(tokenManager.lastToken);
                        execute = changed && tokenManager.sendNotificationToken();
                    }
                } else if (5 == index) {
                    // The heap dump upload runs only when this preference is true, and a new task
                    // starts only when the manager holds no task.
                    if (appPreferences.preferences.getBoolean("followanalytics.configuration.optout.heapdump", false)) {
                        boolean running;
                        synchronized (heapDumpManager) {
                            running = heapDumpManager.task != null;
                        }
                        if (!running) {
                            synchronized (heapDumpManager) {
                                (heapDumpManager.task = new HeapDumpTask()).execute(heapDumpManager, heapDumpManager.source, heapDumpManager.target);
                            }
                        } else {
                            heapDumpManager.logger.debug("UploadHeapDumpTask already running, will not start it again");
                        }
                    }
                } else if (7 == index) {
                    if (bundle != null) {
                        // The request is stored first, so a failed send stays in the table for
                        // executePendingActions to retry; the send result here also sets execute.
                        ActionParcel data = bundle.getParcelable("com.followanalytics.gdpr.data.request");
                        if (data != null) {
                            synchronized (database) {
                                ContentValues values = new ContentValues();
                                values.put("token", data.token);
                                values.put("type", FlagUtil.toParcelValue(data.accessMode));
                                values.put("date", data.requestDate);
                                values.put("identifier", data.identifier);
                                database.getDatabase().insert("gdpr", null, values);
                            }
                            execute = sendGdprData(data);
                        }
                    }
                } else if (8 == index) {
                    FileCacheUtils.initDirectories(context);
                }

                if (!execute) {
                    scheduleExecution();
                }

                // Calls execution immediately
                if (6 == index) {
                    executePendingActions();
                }
                // A handled action records its time, and the delay gate above measures later
                // messages from that time.
                if (execute) {
                    long lastTime = System.currentTimeMillis();
                    SharedPreferences prefs2 = sdkState.preferences;
                    if (prefs2 != null) {
                        SharedPreferences.Editor editor = prefs2.edit();
                        editor.putLong("com.followanalytics.android.lastime", lastTime);
                        editor.apply();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Cancel an {@link Message} planned to be handled.
     */
    public void cancelScheduledExecution() {
        logger.debug("Cancel any 'execute pending actions' alarm");
        // Only type-1 messages are removed; executionScheduled stays set until the next
        // executePendingActions clears it.
        handler.removeMessages(1);
    }

    /**
     * Replace the last {@link Message} planned to be handled with an immediate one.
     */
    public void triggerExecution() {
        // Removing first leaves a single type-1 message, one that runs with no delay.
        // executionScheduled is not changed.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * Post a {@link Message} which indicates the state of the device's connexion.
     *
     * @param isConnected the device's connexion state.
     */
    public void postConnectionState(boolean isConnected) {
        // Message.obtain takes a message aimed at this handler. what 0 selects the connectivity
        // branch, which casts obj to Boolean.
        Message msg = Message.obtain(handler, 0);
        msg.obj = isConnected;
        handler.sendMessage(msg);
    }
}
