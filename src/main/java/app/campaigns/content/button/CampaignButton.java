/*
 * Parses a campaign button from JSON and carries it across processes as a Parcelable. fromJson
 * turns the "action" text into an int code, reads the optional url and section, and copies the
 * non-empty string parameters. Writing to a parcel stores the strings and the map, then the action
 * as a name produced by FlagUtil. The Parcel constructor reads them back in the same order and
 * turns the name back into a code with FlagUtil.actionValueOf.
 */
package app.campaigns.content.button;

import android.os.Parcel;
import android.os.Parcelable;

import app.analytics.util.Logger;
import app.net.InboxMessageJson;

import app.util.FlagUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignButton implements Parcelable
{
    public static final Logger LOG = new Logger(CampaignButton.class);

    /**
     * The identifier of the button in the campaign
     */
    public String identifier;

    /**
     * The displayed title of the button
     */
    public String text;

    /**
     * The url value of the button
     */
    public String url;

    /**
     * A string representation of the int "section" value
     */
    public String section;

    /**
     * Action code of the button; 0 when not set.
     */
    public int action;

    /**
     * Map of parameters sent along with the button press action value
     */
    public HashMap<String, String> parameters = new HashMap<>();

    public CampaignButton()
    {

    }

    public static CampaignButton fromJson(final JSONObject pJSON) throws JSONException
    {
        CampaignButton button = new CampaignButton();
        button.identifier = pJSON.getString("identifier");
        button.text = pJSON.getString("text");

        // Action codes: 3 for "url", 5 for "parameters", 2 otherwise
        final String actionText = pJSON.getString("action");
        // The match ignores case, so "URL" gives 3, "Parameters" gives 5, and any other text such
        // as "close" gives 2. A missing "action" key throws JSONException.
        if ("url".equalsIgnoreCase(actionText))
        {
            button.action = 3;
        }
        else if ("parameters".equalsIgnoreCase(actionText))
        {
            button.action = 5;
        }
        else
        {
            button.action = 2;
        }

        // Uses has rather than hasNonEmptyValue, so an empty url string is still stored.
        if (pJSON.has("url"))
        {
            button.url = pJSON.getString("url");
        }
        if (InboxMessageJson.hasNonEmptyValue(pJSON, "section")) {
            // The section is read as an int and stored as text, so 4 becomes "4".
            button.section = String.valueOf(pJSON.getInt("section"));
        }

        if (InboxMessageJson.hasNonEmptyValue(pJSON, "parameters"))
        {
            JSONObject paramJson = pJSON.getJSONObject("parameters");
            Iterator<String> keysIterator = paramJson.keys();
            while (keysIterator.hasNext()) {
                final String currentKey = keysIterator.next();

                // Parameters whose values fail the non-empty check are skipped instead of being
                // stored.
                if (!InboxMessageJson.hasNonEmptyValue(paramJson, currentKey)) {
                    continue;
                }
                button.parameters.put(currentKey, paramJson.getString(currentKey));
            }
        }

        return button;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(identifier);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(section);
        dest.writeSerializable(parameters);

        // The action is the last item and is written by name, and only when it is non-zero.
        if (action != 0)
        {
            dest.writeString(FlagUtil.actionName(action));
        }
    }

    public CampaignButton(Parcel in)
    {
        identifier = in.readString();
        text = in.readString();
        url = in.readString();
        section = in.readString();
        // Reads follow the write order: four strings, the map, then the action name converted back
        // to its code.
        parameters = (HashMap<String, String>) in.readSerializable();
        action = FlagUtil.actionValueOf(in.readString());
    }

    public static final Creator<CampaignButton> CREATOR =
            new Creator<CampaignButton>()
            {
                public CampaignButton createFromParcel(Parcel in)
                {
                    return new CampaignButton(in);
                }

                public CampaignButton[] newArray(int size)
                {
                    return new CampaignButton[size];
                }
            };



}
