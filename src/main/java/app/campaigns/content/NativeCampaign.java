/*
 * Represents a campaign whose content is an ordinary push notification referenced by
 * notificationId. show does nothing, so this campaign only ever surfaces through toNotification.
 * toNotification parses the id with PushData and tags the resulting message as native with the
 * "notif" layout.
 */
package app.campaigns.content;

import android.content.Context;
import android.os.Parcel;

import campaign.push.PushData;
import push.message.PushMessage;

public class NativeCampaign extends Campaign
{

    public String notificationId;

    public NativeCampaign() {
    }

    /**
     * Reads the superclass data and then the id, in the same order writeToParcel uses.
     */
    public NativeCampaign(final Parcel pIn) {
        super(pIn);
        this.notificationId = pIn.readString();
    }

    @Override
    public void show(final Context pContext) {
        //Do nothing
    }


    @Override
    public PushMessage toNotification() {
        PushMessage pushMessage = null;
        // When PushData.parse returns null, this method returns null, so callers of this class
        // must handle a missing message.
        final PushData push = PushData.parse(notificationId);
        if (push != null) {
            pushMessage = push.toNotification();
            pushMessage.type = "native";
            pushMessage.layout = "notif";
        }

        return pushMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(notificationId);
    }

    public static final Creator<NativeCampaign> CREATOR =
            new Creator<NativeCampaign>() {
                public NativeCampaign createFromParcel(Parcel in) {
                    return new NativeCampaign(in);
                }

                public NativeCampaign[] newArray(int size) {
                    return new NativeCampaign[size];
                }
            };


}
