package app.display;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.analytics2.SdkState;
import app.campaigns.content.Campaign;
import app.campaigns.content.InAppTemplateCampaign;
import app.campaigns.content.InAppUrlCampaign;
import app.campaigns.content.NativeCampaign;
import app.display.options.DisplayOption;
import app.geofence.GeofenceManager;
import app.analytics2.info.DelayedHandler;
import lifecycle.ForegroundTrackerBase;
import push.message.PushMessage;
import push.message.PushMessageStore;
import app.net.FileCacheUtils;
import app.campaign.storage.CampaignDataStore;
import app.analytics.util.Logger;

import com.dorbevex.android.internal.listener.FaSdkReceiver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manage the campaign display.
 *
 */
public class CampaignDisplayManager implements Handler.Callback
{
    /** the Log. */
    public static final Logger log = new Logger(CampaignDisplayManager.class);
    /** an atomic flag to know if a campaign is about to be displayed. */
    public final AtomicBoolean displayInProgress = new AtomicBoolean();
    /** Identifiers of the campaigns waiting to be displayed. */
    public final Queue<String> displayQueue = new LinkedList<String>();
    /** The campaign storage used to retrieve and update campaign parameters. */
    public final CampaignDataStore campaignRepository;
    /** The push storage used to retrieve and update campaign parameters. */
    public final PushMessageStore messageStore;
    /** The handler needed to retrieve the application state. */
    public final ForegroundTrackerBase appState;
    /** The display handler processing the display actions. */
    public final Handler handler;
    /** The delayed handler allowing to delay some display action. */
    public final DelayedHandler delayedHandler;
    /** The context is necessary to associate campaign to an apk package. */
    public final Context context;
    /** Contain all the pending alarms indexed by campaign identifier. */
    public final Map<String, PendingIntent> pendingAlarms = new HashMap<String, PendingIntent>();

    /**
     * This field is not final and can be replaced after construction.
     */
    public GeofenceManager geofenceManager;

    /**
     * Create a new campaign manager instance.
     *
     * @param context the application context.
     */
    public CampaignDisplayManager(
        Context context, ForegroundTrackerBase appState,
        PushMessageStore messageStore, DelayedHandler delayedHandler,
        CampaignDataStore campaignRepository, GeofenceManager geofenceManager)
    {
        this.geofenceManager = geofenceManager;
        this.appState = appState;
        this.messageStore = messageStore;
        this.delayedHandler = delayedHandler;
        this.campaignRepository = campaignRepository;
        this.context = context;
        // handleMessage runs on this dedicated thread, so display actions are handled one at a
        // time, in order. The thread is never stopped here.
        HandlerThread handlerThread = new HandlerThread(
            CampaignDisplayManager.class.getCanonicalName() + "Thread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Force Intent.FLAG_ACTIVITY_NEW_TASK on the fly if necessary.<br/>
     * It will be handled by the Android system if an {@link android.app.Activity} Context is used.<br/>
     * When initialized with {@link android.app.Application} Context, this flag is required.
     *
     * @param context the current usage context.
     * @param intent the intent to alter.
     * @return the intent to use in explicit call to {@link android.content.Context#startActivity(Intent)}.
     *         This intent can be the same as @param intent.
     */
    public static Intent withNewTaskFlag(Context context, final Intent intent)
    {
        // An Activity context needs no extra flag. The intent keeps the flags it already had.
        if (context instanceof Application)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Add newly received campaigns to the display queue.
     *
     * @param campaigns the new campaigns to enqueue.
     */
    public void enqueueCampaigns(List<Campaign> campaigns)
    {
        // An empty list returns early and does not schedule a display.
        if (campaigns.isEmpty())
        {
            return;
        }

        // LinkedList is not thread-safe, so every read and write of displayQueue is made under its
        // lock. Identifiers already queued are not added twice.
        synchronized (displayQueue)
        {
            for (Campaign campaign : campaigns)
            {
                if (!displayQueue.contains(campaign.identifier))
                {
                    log.debug("Adding campaign " + campaign.identifier + " to display queue");
                    displayQueue.add(campaign.identifier);
                }
            }
        }

        scheduleNextDisplay();

    }

    /**
     * Check whether a campaign can be displayed and schedule a new request for campaign display to
     * the handler.
     */
    public void scheduleNextDisplay()
    {
        // This stays null when the queue is empty. The message below then carries a null
        // identifier, and findCampaign falls back to the first active campaign.
        String campaignId = null;

        synchronized (displayQueue)
        {
            // Get next campaign in the list but do not remove it.
            String nextCampaignId = displayQueue.peek();

            log.debug("shouldDisplayCampaign() : campaignId = " + nextCampaignId);

            // We allow the campaign to be displayed if:
            // - it is a LocalNotification, which means it isn't actually an in-app campaign;
            // - or, it is an in-app campaign of type other that LocalNotification, but...
            //     - the app is in foreground;
            //     - the SDK isn't paused;
            //     - and, there is no other campaign currently on display.
            boolean campaignIsLocalNotification = false;
            // An empty queue or an unknown campaign counts as in-app, so the foreground, pause and
            // in-progress checks apply to it.
            if (nextCampaignId != null)
            {
                Campaign campaign = campaignRepository.getCampaign(nextCampaignId);
                if (campaign != null)
                {
                    campaignIsLocalNotification =
                        campaign.type.equals(Campaign.Type.LOCAL_NOTIFICATION);
                }
            }
            if (!campaignIsLocalNotification)
            {
                // For "in-app" campaigns, perform the following tests (early return if any fails):

                // Don't display in-app campaign if app is in background mode.
                if (!this.appState.inForeground)
                {
                    log.debug(
                        "shouldDisplayCampaign() : an in-app campaign could not be displayed while app is in background");
                    return;
                }

                // display if SDK is not paused
                if (SdkState.initialized)
                {
                    log.debug("shouldDisplayCampaign() : campaigns are paused");
                    return;
                }

                // Don't display other in-app campaigns if a campaign is currently on display.
                if (this.displayInProgress.get())
                {
                    log.debug("shouldDisplayCampaign() : a campaign is already displayed");
                    return;
                }
            }

            // Actually take out a campaign from the list of pending campaigns.
            campaignId = displayQueue.poll();
        }

        // In all cases, trigger campaign display.
        Message message = Message.obtain(this.handler, 0);
        // The message is sent outside the lock, so the display thread never waits on the queue
        // lock held here.
        Bundle bundle = new Bundle();
        bundle.putString("com.dorbevex.internal.CAMPAIGN_ID", campaignId);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    // ====================================================================================
    // HANDLER LOGIC
    // ====================================================================================
    @Override
    public boolean handleMessage(Message msg)
    {
        // This is assigned only in the repeatable branch, where each case sets it.
        boolean shouldRemove;

        final int what = msg.what;
        final Bundle data = msg.getData();

        log.debug("handleMessage:\n" + msg);

        switch (what)
        {
            // what 0 displays a campaign and what 1 re-runs scheduling. Other values are ignored.
            case 0:
                // Retrieve the campaign
                if (data != null)
                {
                    String campaignId = data.getString("com.dorbevex.internal.CAMPAIGN_ID");
                    Campaign campaign = findCampaign(campaignId);
                    if (campaign != null)
                    {
                        log.debug("displayCampaign(" + campaignId + ") : found campaign with identifier " +
                            campaign.identifier);
                    }
                    else
                    {
                        log.debug("displayCampaign(" + campaignId + ") : no campaign found");
                        // When no campaign is found, no next display is scheduled from here.
                        break;
                    }

                    // Campaign types not handled below schedule the next display right away.
                    if (campaign.isTriggerRepeatable())
                    {
                        switch (campaign.type)
                        {
                            case IN_APP_TEMPLATE:
                                // Keep the pending display for BANNER|EMBEDDED types.
                                DisplayOption.Type2 templateType =
                                    ((InAppTemplateCampaign) campaign).settings.type;
                                // For BANNER and EMBEDDED templates the pending runnable is kept;
                                // every other template type has it removed.
                                shouldRemove = !(
                                    (templateType == DisplayOption.Type2.BANNER) ||
                                        (templateType == DisplayOption.Type2.EMBEDDED));
                                break;
                            case CLASSIC:
                            case EVALUATION:
                            case IN_APP_URL:
                                shouldRemove = true;
                                break;
                            // The alarm left from a previous trigger is cancelled before a new one
                            // is registered further down.
                            case LOCAL_NOTIFICATION:
                                // unregister the alarm registered for this campaign.
                                PendingIntent pendingIntent = this.pendingAlarms.get(campaign.identifier);
                                AlarmManager am = null;
                                if (SdkState.isAllowed() && pendingIntent != null)
                                {
                                    am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    if (am != null)
                                    {
                                        am.cancel(pendingIntent);
                                        this.pendingAlarms.remove(campaign.identifier);
                                    }
                                }
                                shouldRemove = false;
                                break;
                            default:
                                shouldRemove = false;
                                // Types without a case here schedule the next display right away.
                                this.scheduleNextDisplay();
                                break;
                        }
                        // Cancelling the earlier delayed runnable stops a repeated trigger from
                        // showing the same campaign twice.
                        if (shouldRemove)
                        {
                            // Remove any existing delayed runnable for this campaign.
                            Runnable pendingRunnable = delayedHandler.pendingRunnables.get(campaign.identifier);
                            if (pendingRunnable != null)
                            {
                                delayedHandler.removeCallbacks(pendingRunnable);
                                delayedHandler.pendingRunnables.remove(campaign.identifier);
                            }
                        }
                        campaignRepository.markCampaignViewed(campaign);
                    }
                    else
                    {
                        // Non-repeatable campaigns are passed to the geofence manager before the
                        // display step below.
                        geofenceManager.removeGeofencesOfAreaSet(campaign);
                    }

                    PushMessage pushMessage = campaign.toNotification();

                    // direct call
                    switch (campaign.type)
                    {
                        case CLASSIC:
                        case EVALUATION:
                            this.messageStore.saveMessage(pushMessage);
                            Runnable displayRunnable = new DialogDisplayTask(this, campaign.identifier);
                            // delay the call
                            this.delayedHandler.pendingRunnables.put(campaign.identifier, displayRunnable);
                            this.delayedHandler.postDelayed(displayRunnable, campaign.delay * 1000L);
                            break;
                        case IN_APP_URL:
                            // Ask for the server to update the status of the notification.
                            messageStore.saveMessage(pushMessage);
                            // Delay the call.
                            InAppUrlCampaign inAppUrlCampaign = (InAppUrlCampaign) campaign;
                            Runnable displayUrlRunnable = new InAppUrlDisplayTask(this, inAppUrlCampaign);
                            delayedHandler.pendingRunnables.put(inAppUrlCampaign.identifier, displayUrlRunnable);
                            delayedHandler.postDelayed(displayUrlRunnable, campaign.delay * 1000L);
                            break;
                        case IN_APP_TEMPLATE:
                            // An unready template is put back in the queue. scheduleNextDisplay is
                            // not called here, so it waits for the next enqueue or a what 1
                            // message.
                            boolean canShow = FileCacheUtils.isCampaignReady(campaign);
                            if (!canShow)
                            {
                                // Re-schedule the display if campaign is not ready.
                                log.debug("displayCampaign() : InApp template not ready");
                                synchronized (displayQueue)
                                {
                                    if (!displayQueue.contains(campaign.identifier))
                                    {
                                        log.debug("Adding campaign " + campaign.identifier + " to display queue");
                                        displayQueue.add(campaign.identifier);
                                    }
                                }
                            }
                            else
                            {
                                InAppTemplateCampaign inAppTemplateCampaign = (InAppTemplateCampaign) campaign;
                                // Only modal templates are posted from here; other templates get
                                // no display task in this method.
                                if (inAppTemplateCampaign.isModal())
                                {
                                    // Ask for the server to update the status of the notification.
                                    messageStore.saveMessage(pushMessage);
                                    // Delay the call.
                                    Runnable inAppRunnable = new InAppTemplateDisplayTask(
                                        this, inAppTemplateCampaign);
                                    delayedHandler.pendingRunnables.put(
                                        inAppTemplateCampaign.identifier, inAppRunnable);
                                    delayedHandler.postDelayed(
                                        inAppRunnable, inAppTemplateCampaign.delay * 1000L);
                                }
                            }
                            break;
                        case LOCAL_NOTIFICATION:
                            if (SdkState.isAllowed())
                            {
                                // Build an alarm intent.
                                NativeCampaign localeCampaign = (NativeCampaign) campaign;
                                Intent intent =
                                    FaSdkReceiver.createIntent(context, "com.dorbevex.android.notification.locale");
                                intent.putExtra("message", localeCampaign.notificationId);
                                // The request code is identifier.hashCode(). FLAG_CANCEL_CURRENT
                                // replaces any earlier pending intent with the same code.
                                int requestCode = campaign.identifier.hashCode();
                                PendingIntent alarmIntent = PendingIntent.getBroadcast(
                                    context, requestCode, intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                if (am != null)
                                {
                                    // Schedule the alarm.
                                    long now = System.currentTimeMillis();
                                    // RTC_WAKEUP uses wall-clock time and wakes the device. For
                                    // example, a delay of 30 fires 30000 ms after now.
                                    am.set(AlarmManager.RTC_WAKEUP, campaign.delay * 1000L + now, alarmIntent);
                                }

                                // The pending intent is kept so that a later repeat trigger can
                                // cancel the alarm.
                                pendingAlarms.put(campaign.identifier, alarmIntent);
                            }
                            else
                            {
                                log.debug("displayCampaign() : push is not allowed");
                            }
                            // A local notification does not occupy the display, so the next
                            // campaign is scheduled straight away.
                            this.scheduleNextDisplay();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                if (1 == what)
                {
                    this.scheduleNextDisplay();
                }
                break;
        }
        return true;
    }

    /**
     * Finds the specific campaign from the repository.
     *
     * @param campaignId if not null, find the campaign with the given identifier.
     * @return the found campaign instance. Null if it does not exist.
     */
    @SuppressWarnings("ConstantConditions")
    public final Campaign findCampaign(String campaignId)
    {
        // A null identifier returns the first active campaign, if any; otherwise the campaign with
        // that identifier is returned, or null.
        Campaign campaign = null;

        if (campaignId == null)
        {
            List<Campaign> campaigns = campaignRepository.getActiveCampaigns(false);
            if (campaigns.isEmpty())
            {
                log.debug("No campaigns");
            }
            else
            {
                if (campaigns.size() > 1)
                {
                    log.debug("More than one campaign ! Will only treat the first one");
                }
                campaign = campaigns.get(0);
            }
        }
        else
        {
            campaign = campaignRepository.getCampaign(campaignId);
        }
        return campaign;
    }
}
