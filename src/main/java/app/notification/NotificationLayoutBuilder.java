package app.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.july.pacsun.R;

import androidx.core.app.NotificationCompat;

import app.analytics.FollowAnalytics;
import campaign.push.PushData;

/**
 * Builder to customize the appearance of the push notification.<br/>
 * Two layouts are used: normal and expanded. Each one has a text and an image version.<br/>
 *
 */
public class NotificationLayoutBuilder
{
    /** The push object from which the notification must be displayed. */
    public final PushData pushMessage;
    /** The context used to build the layouts. */
    public final Context context;

    public NotificationLayoutBuilder(PushData pushMessage, Context context)
    {
        this.pushMessage = pushMessage;
        this.context = context;
    }

    /**
     * Update a notification Builder to customize its appearance.
     *
     * @param attachmentBitmap the downloaded picture, null to use the text layouts.
     * @param builder the notification builder.
     */
    public void populateNotification(
        FollowAnalytics.TrackingNotificationBuilder builder, Bitmap attachmentBitmap)
    {
        RemoteViews smallNotificationLayout;
        RemoteViews bigNotificationLayout;

        // A null bitmap selects the text layouts, and no image view is filled in that case.
        if (attachmentBitmap != null)
        {
            // Image versions of the normal and expanded layouts.
            smallNotificationLayout = new RemoteViews(
                context.getPackageName(), R.layout.notification_image_normal_layout);
            bigNotificationLayout = new RemoteViews(
                context.getPackageName(), R.layout.notification_image_expanded_layout);

            smallNotificationLayout.setImageViewBitmap(
                R.id.notification_image, attachmentBitmap);
            bigNotificationLayout.setImageViewBitmap(
                R.id.notification_image, attachmentBitmap);
        }
        else
        {
            smallNotificationLayout = new RemoteViews(
                context.getPackageName(), R.layout.notification_text_normal_layout);
            bigNotificationLayout = new RemoteViews(
                context.getPackageName(), R.layout.notification_text_expanded_layout);
        }

        // Both layouts put builder.contentText in the title view and builder.contentTitle in the
        // info view. The normal and expanded versions always show the same pairing.
        smallNotificationLayout.setTextViewText(R.id.notification_title, builder.contentText);
        smallNotificationLayout.setTextViewText(R.id.notification_info, builder.contentTitle);

        bigNotificationLayout.setTextViewText(R.id.notification_title_expanded, builder.contentText);
        bigNotificationLayout.setTextViewText(R.id.notification_info_expanded, builder.contentTitle);

        // Attach the style to the builder so the custom layouts are used.
        NotificationCompat.Style customStyle = new NotificationCompat.DecoratedCustomViewStyle();
        builder.setStyle(customStyle);
        // Both content views are replaced on every call, so a later call with another bitmap
        // overrides the layouts set by an earlier one.
        builder.setCustomBigContentView(bigNotificationLayout);
        builder.setCustomContentView(smallNotificationLayout);
    }
}
