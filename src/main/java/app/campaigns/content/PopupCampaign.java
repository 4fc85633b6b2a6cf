/*
 * Builds a popup campaign from content JSON that holds a title, message, dismiss label and
 * buttons, turns it into an in-app "popup" PushMessage, and shows it by passing itself as a
 * Parcelable extra to DialogActivity. The parcel layout is the base fields followed by the four
 * popup fields, and CREATOR rebuilds the object through the Parcel constructor.
 */
package app.campaigns.content;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import app.campaigns.content.button.CampaignButton;
import app.display.CampaignDisplayManager;
import push.message.PushMessage;

import com.dorbevex.android.internal.activities.DialogActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupCampaign extends Campaign {

    public String messageTitle;
    public String message;
    public String dismissButton;
    public List<CampaignButton> buttons;

    public PopupCampaign() {
    }

    /**
     * Must run after super(in) and read in the exact order writeToParcel writes, or every later
     * value is read from the wrong position.
     */
    public PopupCampaign(Parcel in) {
        super(in);
        this.messageTitle = in.readString();
        this.message = in.readString();
        this.dismissButton = in.readString();
        buttons = new ArrayList<>();
        in.readList(buttons, CampaignButton.class.getClassLoader());
    }

    /**
     * The popup fields fill title and body only when the content JSON had no "title" or "body" of
     * its own.
     */
    @Override
    public PushMessage toNotification() {
        PushMessage message = super.toNotification();
        if (message.title == null) {
            message.title = this.messageTitle;
        }
        if (message.body == null) {
            message.body = this.message;
        }
        message.type = "native";
        message.layout = "popup";
        message.isInApp = true;
        return message;
    }

    /**
     * The four content keys are required and throw when missing, but a single malformed button is
     * logged and skipped, so the list may hold fewer buttons than the JSON array.
     */
    public static PopupCampaign fromJson(String identifier, JSONObject contentJson) throws JSONException {
        PopupCampaign campaign = new PopupCampaign();
        campaign.type = Type.CLASSIC;
        campaign.identifier = identifier;
        campaign.messageTitle = contentJson.getString("message_title");
        campaign.message = contentJson.getString("message_contents");
        campaign.dismissButton = contentJson.getString("dismiss_btn");
        JSONArray buttons = contentJson.getJSONArray("buttons");
        ArrayList<CampaignButton> buttonList = new ArrayList<>();
        for (int i = 0; i < buttons.length(); i++) {
            try {
                buttonList.add(CampaignButton.fromJson(buttons.getJSONObject(i)));
            } catch (JSONException e) {
                CampaignButton.LOG.log("Couldn't parse the button.", 4);
            }
        }
        campaign.buttons = buttonList;
        return campaign;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.messageTitle);
        dest.writeString(this.message);
        dest.writeString(this.dismissButton);
        dest.writeList(this.buttons);
    }

    @Override
    public void show(Context context) {
        // The campaign itself is sent as the extra, so DialogActivity gets a copy rebuilt through
        // CREATOR, carrying only the parcelled fields.
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", this);
        CampaignDisplayManager.withNewTaskFlag(context, intent);
        // Set after withNewTaskFlag, so this value replaces any same-named extra it adds.
        intent.putExtra("should_send_log", false);
        context.startActivity(intent);
    }

    /**
     * Required by Parcelable; delegates to the Parcel constructor so the base and popup fields are
     * read in write order.
     */
    public static final Creator<PopupCampaign> CREATOR = new Creator<PopupCampaign>() {
        @Override
        public PopupCampaign createFromParcel(Parcel source) {
            return new PopupCampaign(source);
        }

        @Override
        public PopupCampaign[] newArray(int size) {
            return new PopupCampaign[size];
        }
    };
}
