/*
 * Builds an in-app campaign that shows a remote URL in InAppUrlActivity. fromJson reads the url,
 * title, display options, auto-display flag and a string map of extra parameters. An empty or null
 * JSON object yields a bare campaign with no identifier, type or url, and with autoDisplay left
 * false. show opens the activity only when autoDisplay is true. toNotification always uses the
 * fullscreen layout. Parcel order is superclass, url, title, flag, parameters, then settings.
 */
package app.campaigns.content;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import app.analytics.util.Logger;
import app.display.CampaignDisplayManager;
import app.display.options.DisplayOption;
import app.net.InboxMessageJson;
import push.message.PushMessage;

import com.dorbevex.android.internal.activities.InAppUrlActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppUrlCampaign extends Campaign
{
    public static final Logger LOG4 = new Logger(InAppUrlCampaign.class);
    /**
     * The url of the in-app content
     */
    public String url;

    /**
     * The title of the pushed message
     */
    public String title3;

    /**
     * If false, show does not display the campaign
     */
    public boolean autoDisplay;

    /**
     * Parameters read from "inapp_parameters"
     */
    public HashMap<String, String> parameters = new HashMap<>();

    /**
     * The display settings
     */
    public DisplayOption settings = new DisplayOption();

    /**
     * These display defaults (zero sizes, close button shown after 1) are repeated in fromJson for
     * the case where no options parse, so a change must be made in both places.
     */
    public InAppUrlCampaign()
    {
        super();
        settings.sizeHorizontal = 0;
        settings.sizeVertical = 0;
        settings.closeButtonAppearTime = 1;
        settings.hasCloseButton = true;
    }

    /**
     * Build a new {@link InAppUrlCampaign} instance from the given JSONObject
     *
     * @param pIdentifier a string identifier to disambiguate campaigns
     * @param pJSON       JSON data describing the campaign
     * @return the parsed campaign
     */
    public static InAppUrlCampaign fromJson(final String pIdentifier, final JSONObject pJSON) throws JSONException
    {
        final InAppUrlCampaign campaign = new InAppUrlCampaign();

        // A null object or "{}" skips all parsing; autoDisplay then keeps its default false, so
        // show on that campaign does nothing.
        if (pJSON != null && !pJSON.toString().equals("{}"))
        {
            campaign.identifier = pIdentifier;
            campaign.type = Type.IN_APP_URL;
            // Both content keys are required; if either is missing, getString throws JSONException
            // out of fromJson.
            campaign.url = pJSON.getString("inapp_content_url");
            campaign.title3 = pJSON.getString("inapp_content_title");

            DisplayOption sdkOption = DisplayOption.parseSdkOptions(pJSON);

            if (sdkOption == null)
            {
                final DisplayOption opt = new DisplayOption();
                opt.sizeHorizontal = 0;
                opt.sizeVertical = 0;
                opt.closeButtonAppearTime = 1;
                opt.hasCloseButton = true;
                sdkOption = opt;
            }

            campaign.settings = sdkOption;
            // When the flag is absent or fails the non-empty check, the campaign displays
            // automatically by default.
            if (InboxMessageJson.hasNonEmptyValue(pJSON, "inapp_content_auto_display"))
            {
                campaign.autoDisplay = pJSON.getBoolean("inapp_content_auto_display");
            }
            else
            {
                campaign.autoDisplay = true;
            }

            final HashMap<String, String> parameters = new HashMap<>();
            if (InboxMessageJson.hasNonEmptyValue(pJSON, "inapp_parameters"))
            {
                final JSONObject paramObject = pJSON.getJSONObject("inapp_parameters");
                if (paramObject != null)
                {
                    Iterator<String> iterator = paramObject.keys();
                    while (iterator.hasNext())
                    {
                        // The try sits inside the loop, so one parameter that fails to read is
                        // logged and skipped while the remaining keys are still collected.
                        try
                        {
                            String key = iterator.next();
                            parameters.put(key, paramObject.getString(key));
                        }
                        catch (final JSONException e)
                        {
                            LOG4.error("Cannot parse campaign inapp parameters", e);
                        }
                    }
                }
            }

            // Replaces the constructor's empty map, even when no parameters were found.
            campaign.parameters = parameters;
        }

        return campaign;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PushMessage toNotification()
    {
        final PushMessage pm = super.toNotification();
        // Falls back to the parsed content title only when the base message has no title.
        if (pm.title == null)
        {
            pm.title = title3;
        }
        // contentUrl is always overwritten with the campaign url, which is null for a campaign
        // built from empty JSON.
        pm.contentUrl = url;
        pm.type = "url";
        pm.layout = "fullscreen";
        pm.isInApp = true;
        return pm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show(final Context pContext)
    {
        if (autoDisplay)
        {
            final Intent intent = new Intent(pContext, InAppUrlActivity.class);
            intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", this);
            CampaignDisplayManager.withNewTaskFlag(pContext, intent);
            intent.putExtra("should_send_log", false);
            pContext.startActivity(intent);
        }
    }

    private InAppUrlCampaign(final Parcel pIn)
    {
        super(pIn);
        url = pIn.readString();
        title3 = pIn.readString();
        // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
        autoDisplay = pIn.readInt() == 1;
        // The map is read back as a Serializable and cast, so writeToParcel must keep writing a
        // HashMap at this position.
        parameters = (HashMap<String, String>) pIn.readSerializable();
        settings = pIn.readParcelable(DisplayOption.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(title3);
        dest.writeInt(autoDisplay ? 1 : 0);
        dest.writeSerializable(parameters);
        dest.writeParcelable(settings, flags);
    }

    public static final Creator<InAppUrlCampaign> CREATOR =
            new Creator<InAppUrlCampaign>()
            {
                public InAppUrlCampaign createFromParcel(Parcel in)
                {
                    return new InAppUrlCampaign(in);
                }

                public InAppUrlCampaign[] newArray(int size)
                {
                    return new InAppUrlCampaign[size];
                }
            };


}
