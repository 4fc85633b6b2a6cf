package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import app.analytics.FollowAnalytics;
import app.analytics2.ActionInfo;
import app.analytics2.SdkState;
import app.analytics2.badge.BadgeCounter;
import campaign.push.PushData;
import app.display.PendingActionHandler;
import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import push.message.PushMessage;
import push.message.PushMessageStore;
import app.net.ImageDownloadTask;
import app.campaign.storage.CampaignDataStore;
import app.analytics.util.Logger;

import com.dorbevex.android.internal.listener.FaSdkReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Class in charge to show a push in the Android notification popin.
 */
public class NotificationSender
{
    /** The logger. */
    public final static Logger logger = new Logger(NotificationSender.class);
    /** The Android context. */
    public final Context context;
    /** Dispatch logs. */
    public final SessionManager sdkLogger;
    /** Used to update the message opening state. */
    public final PushMessageStore messageStore;
    /** The campaign storage. */
    public final CampaignDataStore campaignRepository;
    /** Used to manage the notification badge. */
    public final BadgeCounter badgeCounter;
    /** Needed to open the push link. */
    public final FollowAnalytics.FollowConfig config;
    /** Used to dispatch pending actions. */
    public final PendingActionHandler actionHandler;


    public NotificationSender(
        Context context, SessionManager sdkLogger, PushMessageStore messageStore,
        CampaignDataStore campaignRepository, BadgeCounter badgeCounter,
        FollowAnalytics.FollowConfig config,
        PendingActionHandler actionHandler)
    {
        this.context = context;
        this.sdkLogger = sdkLogger;
        this.messageStore = messageStore;
        this.campaignRepository = campaignRepository;
        this.badgeCounter = badgeCounter;
        this.config = config;
        this.actionHandler = actionHandler;
    }

    /**
     * Helper to put the campaign identifier and parameters in an intent, so that the
     * notification can be found again when it is opened or dismissed.
     *
     * @param intent The intent to put the Campaign Extras in.
     * @param pushData the push data object involved in the notification.
     * @param actionIdentifier The identifier of 'push.open' or 'push.dismiss'.
     */
    public static void putCampaignExtras(
        Intent intent, PushData pushData, String actionIdentifier)
    {
        // A missing parameter map is treated as empty, so only the fixed extras below are written.
        Map<String, String> customParams = pushData.customParams;
        if (customParams == null)
        {
            customParams = new HashMap<String, String>();
        }

        // Create the notificationId from push message id.
        int notificationId = pushData.identifier.hashCode();

        // Custom parameters are written first. A custom key equal to one of the fixed keys below
        // is overwritten by the fixed value.
        for (Map.Entry<String, String> entry : customParams.entrySet())
        {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        intent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL", pushData.openingUrl);
        intent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID", notificationId);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", pushData.identifier);
        intent.putExtra("action_identifier", actionIdentifier);
    }

    /**
     * Rebuilds an ActionInfo from the extras written by putCampaignExtras. Any unrecognised extra
     * becomes a campaign parameter, and any absent fixed extra leaves messageId, alertId or
     * openingUrl null.
     */
    public final ActionInfo parseNotificationIntent(Intent intent)
    {
        String messageId = null;
        String alertId = null;
        String url = null;
        Map<String, String> campaignParams = new HashMap<String, String>();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                // These keys are skipped so they never show up as campaign parameters. The
                // notification id is read separately in onNotificationOpened.
                if ("com.dorbevex.internal.EXTRA_NOTIFICATION_ID".equals(key)
                || "EXTRA_FA_IS_STARTED_FROM_NOTIF".equals(key))
                {
                    // Internal extras are not reported as campaign parameters.
                    continue;
                }

                if ("com.dorbevex.internal.CAMPAIGN_ID".equals(key))
                {
                    messageId = extras.getString(key);
                }
                else if ("action_identifier".equals(key))
                {
                    // The key is present here, so "push.open" is used only when its value is null
                    // or not a String.
                    alertId = extras.getString(key, "push.open");
                }
                else if ("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL".equals(key))
                {
                    url = intent.getStringExtra(key);
                }
                else
                {
                    // Bundle.getString returns null for non-String values, so such extras are kept
                    // as parameters with a null value.
                    campaignParams.put(key, extras.getString(key));
                }
            }
        }

        ActionInfo actionInfo = new ActionInfo(messageId, alertId);
        actionInfo.parameters = campaignParams;
        actionInfo.openingUrl = url;
        return actionInfo;
    }

    // ====================================================================================
    // CAMPAIGN DISPLAY
    // ====================================================================================

    /**
     * Called when a push message is received.
     *
     * @param pushData the received push data object.
     */
    public void onPushReceived(PushData pushData)
    {
        // The pull request is sent before the checks below, so it also happens for broadcast
        // pushes and for pushes the SDK does not allow.
        if (pushData.pullCampaigns)
        {
            // Ask the dispatcher to pull the campaigns.
            PendingActionHandler dispatcher = this.actionHandler;
            Message message = Message.obtain(dispatcher.handler, 2);
            dispatcher.handler.sendMessage(message);
        }

        // Broadcast identifiers are ignored.
        if (pushData.identifier.startsWith("FABROADCAST"))
        {
            return;
        }

        // Non-silent pushes are ignored while the SDK does not allow them.
        if (!SdkState.isAllowed() && !pushData.isSilent())
        {
            // Pending dispatcher work is still triggered, but the push is neither logged nor
            // stored as received.
            actionHandler.triggerExecution();
            return;
        }

        String identifier = pushData.identifier;
        if (identifier != null)
        {
            // A push message is about to be received.
            sdkLogger.logAutomaticWithDetails(
                LogEntry.LogType.AUTOMATIC, "FALogNamePushMessageReceived", identifier);
        }

        // One conversion supplies both the sent date for the notification and the state update
        // below.
        PushMessage pushMessage = pushData.toNotification();

        // Silent pushes are recorded as received without showing anything.
        if (!pushData.isSilent())
        {
            // Display notification in notification bar.
            showNotification(pushData, pushMessage.sentDate.getTime());
        }

        // Update message as received.
        messageStore.saveMessage(pushMessage);
    }

    /**
     * Should be called when a push message was opened/dismissed by the user to record statistics.
     *
     * @param intent the intent launching the activity.
     */
    public void onNotificationOpened(Intent intent)
    {
        final LogEntry.LogType at = LogEntry.LogType.AUTOMATIC;
        // Start a new session if none is running.
        SessionManager sessionManager = sdkLogger;
        // An open can arrive while no session exists. A session is started and its timeout armed
        // before the open event is logged below, so the event belongs to that session.
        if (!sessionManager.sessionActive && sessionManager.currentSession == null)
        {
            sessionManager.closeSession();
            sessionManager.logger.debug("Starting a new session");
            sessionManager.startNewSession();
            sessionManager.setEndSessionAlarm(sessionManager.sessionTimeOut);
        }

        // Parse the intent.
        ActionInfo actionInfo = parseNotificationIntent(intent);

        // remove the notification from the app.
        int notificationId = intent.getIntExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID", -1);
        NotificationManager manager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            // The notification is cancelled by its tag (the campaign identifier) and id. The id is
            // -1 when the intent has no EXTRA_NOTIFICATION_ID extra.
            manager.cancel(actionInfo.messageId, notificationId);
        }

        messageStore.markAsRead(actionInfo.messageId);

        // A null identifier means the intent had no action_identifier extra. In that case only the
        // campaign identifier is logged.
        if (actionInfo.identifier == null)
        {
            sdkLogger.logAutomaticWithDetails(
                at, "FALogNameApplicationOpenedFromPushMessage",
                actionInfo.messageId);
        }
        else
        {
            HashMap parameters = new HashMap<>(2);
            parameters.put("campaign_identifier", actionInfo.messageId);
            parameters.put("alertIdentifier", actionInfo.identifier);
            sdkLogger.logWithMap(
                at, "FALogNameApplicationOpenedFromPushMessage", parameters);
        }

        // The URL is opened last, after the notification has been removed and the open has been
        // logged.
        config.openPushUrl(actionInfo);
    }

    /**
     * Called when the application should show a notification.
     *
     * @param pushData the received push data object.
     * @param sentAt the date when the push was sent.
     */
    public void showNotification(PushData pushData, long sentAt)
    {
        Context context = this.context;
        FollowAnalytics.TrackingNotificationBuilder builder =
            new FollowAnalytics.TrackingNotificationBuilder(context, "default_notification_fa");

        // Set the creation time of the event.
        builder.setWhen(sentAt);

        // The notification goes away once opened; it can be swiped away (the delete intent).
        builder.setAutoCancel(true);

        // Set the main message in the notification body.
        builder.setContentTitleChained(pushData.message);

        // Use the dedicated notification icon if the application provides one.
        int iconResourceId;
        // getIdentifier returns 0 when the application has no drawable with this name, which
        // triggers the fallback below.
        iconResourceId = context.getResources().getIdentifier(
            "ic_fa_notification", "drawable", context.getPackageName());
        int android_version = Build.VERSION.SDK_INT;

        if (iconResourceId == 0)
        {
            logger.log(
                "Since Lollipop android version, the icon of the application cannot be used. " +
                    "Please add \"ic_fa_notification.png\" image on \"drawable\" folder according to the google " +
                    "requirements.", 3);

            // Fall back to the application icon.
            iconResourceId = context.getApplicationInfo().icon;
        }
        builder.setSmallIcon(iconResourceId);


        // Title
        if(!TextUtils.isEmpty(pushData.title))
        {
            // The push title goes into the content text. NotificationLayoutBuilder shows
            // contentText in its title view, so the title still appears as the heading.
            builder.setContentTextChained(pushData.title);
        }

        // Color
        int iconColorResourceId = context.getResources().getIdentifier(
            "ic_fa_notification_color", "color",
            context.getApplicationContext().getPackageName());

        // The color is applied only when the application defines ic_fa_notification_color.
        // getColor(int, Theme) requires API 23 or later.
        if (iconColorResourceId != 0)
        {
            // Set the notification Android container color.
            builder.setColor(
                context.getResources().getColor(iconColorResourceId, context.getTheme()));
        }

        // Badge management:
        // computing the new badge and updating the icon.
        BadgeCounter counter = this.badgeCounter;
        // The push badge is unboxed here, so a null badge throws.
        Integer badge = pushData.badge;
        int currentCount = counter.count;
        // The new count is the push badge added to the stored count, clamped at 0. For example, a
        // count of 3 with a badge of 2 gives 5, and with a badge of -5 gives 0.
        Integer newCount = badge.intValue() + currentCount;
        int nextCount;
        if (newCount.intValue() > 0)
        {
            nextCount = newCount;
        }
        else
        {
            nextCount = 0;
        }
        // The stored count changes only when the updater reports success. If it fails, the
        // notification number below keeps showing the previous count.
        if (counter.badgeUpdater.applyCount(counter.context, nextCount))
        {
            counter.count = nextCount;
        }
        builder.setNumber(counter.count);

        // Create the notification intent that will trigger the launch of the application.
        Intent notificationIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());

        // Without a launch intent, an empty intent is used so that the extras and the pending
        // intent can still be built.
        if (notificationIntent == null)
        {
            notificationIntent = new Intent();
            this.sdkLogger
                .logCampaignError(pushData.identifier, "Was not able to find launch intent.");
        }

        // Opening the notification starts the app in a new task and clears any activities already
        // in that task.
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("EXTRA_FA_IS_STARTED_FROM_NOTIF", true);
        // Add the push extras.
        putCampaignExtras(notificationIntent, pushData, "push.open");


        // The content of the intent contains the record extras.
        builder.setExtras(notificationIntent.getExtras());

        // The request code is pushData.hashCode(), so each push gets its own pending intent.
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context, pushData.hashCode(), notificationIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The content intent is set only if the builder does not already have one.
        if (!builder.pendingIntentSet)
        {
            builder.setContentIntent(contentIntent);
        }

        // The dismiss broadcast carries the same campaign extras, tagged "push.dismiss" instead of
        // "push.open".
        Intent deleteIntent = FaSdkReceiver.createIntent(context, "com.dorbevex.android.notification.dismiss");

        // Add the push extras. This will be used in onNotificationOpened
        putCampaignExtras(deleteIntent, pushData, "push.dismiss");

        // This request code is identifier.hashCode(), not the pushData.hashCode() used for the
        // content intent.
        PendingIntent deleteAction = PendingIntent.getBroadcast(
            context, pushData.identifier.hashCode(), deleteIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        if (!builder.deleteIntentSet)
        {
            builder.setDeleteIntent(deleteAction);
            builder.deleteIntentSet = true;
        }

        // Use the default notification sound when asked.
        String sound = pushData.sound;
        // Only the exact value "default" selects a sound here. Any other value leaves the builder
        // without a sound.
        if (sound != null && "default".equals(sound))
        {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // From Android O the sound comes from the notification channel, so the builder sound
            // is set only below O.
            if (android_version < Build.VERSION_CODES.O)
            {
                builder.setSoundChained(ringtoneUri);
            }
        }

        // Check if an attachment url is available, if response is null then show the notification without bitmap.
        NotificationLayoutBuilder bigLayoutBuilder = new NotificationLayoutBuilder(pushData, this.context);
        pushData.toNotification();
        if(TextUtils.isEmpty(pushData.getAttachment()))
        {
            bigLayoutBuilder.populateNotification(builder, null);
        }
        else if (!TextUtils.isEmpty(pushData.getAttachment()))
        {
            Bitmap bitmap = null;
            try
            {
                // get() blocks the calling thread until the download finishes or fails.
                bitmap = (Bitmap) new ImageDownloadTask(pushData.getAttachment(), 2097152).execute().get();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }

            // Any download failure or empty result falls back to the text layouts.
            if (bitmap != null)
            {
                bigLayoutBuilder.populateNotification(builder, bitmap);
            }
            else
            {
                bigLayoutBuilder.populateNotification(builder, null);
            }
        }


        // The notification id is the hash code of the identifier, the id the intent extras carry.
        int notificationId = pushData.identifier.hashCode();

        // Display notification.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.context);
        // The TAG of notification is the campaign identifier.
        String tag = pushData.identifier;
        // The notification is built only after populateNotification has set the custom layouts.
        Notification notification = builder.build();

        // The tag is the campaign identifier and the id its hash code. A later notify
        // with the same tag and id replaces this notification. A notification whose extras ask for
        // the side channel is sent through it instead.
        notificationManagerCompat.notify(tag, notificationId, notification);
    }
}
