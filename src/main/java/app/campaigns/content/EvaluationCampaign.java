/*
 * Builds an evaluation (rating prompt) campaign and shows it. The campaign holds thirteen texts:
 * one set for the first prompt, one for the positive follow-up and one for the negative follow-up.
 * fromJson fills every text through getStringOrEmpty, so a missing key gives an empty string
 * rather than null. show parcels the whole campaign into an Intent for DialogActivity. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, after the Campaign
 * superclass data. toNotification starts from the base PushMessage and fills in only the title and
 * body the base left null.
 */
package app.campaigns.content;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import app.analytics.util.Logger;
import app.display.CampaignDisplayManager;
import push.message.PushMessage;

import com.dorbevex.android.internal.activities.DialogActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign
{
    public static final Logger LOG2 = new Logger(EvaluationCampaign.class);

    public String globalTitle;

    public String globalContents;

    public String globalPos;

    public String  globalNeg;

    public String  globalDismiss;

    public String negTitle;

    public String negContents;

    public String  negDismiss;
    public String posTitle;
    public String posContents;
    public String posRate;

    public String  posDismiss;

    public String posRateUrl;

    @Override
    public void show(final Context pContext)
    {
        final Intent intent = new Intent(pContext, DialogActivity.class);
        // The receiving activity gets the campaign back only through CREATOR, so any field added
        // here must be added to both writeToParcel and the Parcel constructor.
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", this);
        CampaignDisplayManager.withNewTaskFlag(pContext, intent);
        // Put after withNewTaskFlag, so if withNewTaskFlag sets the same key this later value
        // overrides it.
        intent.putExtra("should_send_log", false);
        pContext.startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PushMessage toNotification()
    {
        final PushMessage pm = super.toNotification();
        // Only null triggers the fallback; a title the base message set to an empty string is kept
        // as is.
        if (pm.title == null)
        {
            pm.title = globalTitle;
        }
        if (pm.body == null)
        {
            pm.body = globalContents;
        }
        // These three values are fixed for every evaluation campaign and overwrite whatever the
        // base message held.
        pm.type = "evaluation";
        pm.layout = "popup";
        pm.isInApp = true;

        return pm;
    }

    public static EvaluationCampaign fromJson(final String pIdentifier, final JSONObject pJson)
    {
        final EvaluationCampaign campaign = new EvaluationCampaign();
        campaign.type = Type.EVALUATION;
        campaign.identifier = pIdentifier;
        // Each key is read on its own, so one absent key leaves that field as "" while the other
        // fields still parse.
        campaign.globalTitle = getStringOrEmpty(pJson, "global_title");
        campaign.globalContents = getStringOrEmpty(pJson, "global_contents");
        campaign.globalPos = getStringOrEmpty(pJson, "global_pos");
        campaign.globalNeg = getStringOrEmpty(pJson, "global_neg");
        campaign.globalDismiss = getStringOrEmpty(pJson, "global_dismiss");
        campaign.negTitle = getStringOrEmpty(pJson, "neg_title");
        campaign.negContents = getStringOrEmpty(pJson, "neg_contents");
        campaign.negDismiss = getStringOrEmpty(pJson, "neg_dismiss");
        campaign.posTitle = getStringOrEmpty(pJson, "pos_title");
        campaign.posContents = getStringOrEmpty(pJson, "pos_contents");
        campaign.posRate = getStringOrEmpty(pJson, "pos_rate");
        campaign.posDismiss = getStringOrEmpty(pJson, "pos_dismiss");
        campaign.posRateUrl = getStringOrEmpty(pJson, "pos_rate_url");

        return campaign;
    }

    /**
     * Returns the value for pKey, or an empty string with an error log when JSONObject.getString
     * throws. With org.json that happens, for example, when the key is absent, so
     * {"global_title":"Hi"} with key "global_neg" gives "". It never returns null and never
     * throws, so fromJson cannot fail.
     */
    public static String getStringOrEmpty(final JSONObject pJson, final String pKey) {
        try {
            return pJson.getString(pKey);
        } catch (final JSONException e) {
            LOG2.error("Cannot parse key : " + pKey, e);
            return "";
        }
    }

    public EvaluationCampaign()
    {
        super();
    }

    public EvaluationCampaign(final Parcel pIn)
    {
        super(pIn);
        // Reads must follow exactly the order of the writes in writeToParcel, starting after the
        // superclass has consumed its own part of the parcel.
        globalTitle = pIn.readString();
        globalContents = pIn.readString();
        globalPos = pIn.readString();
        globalNeg = pIn.readString();
        globalDismiss = pIn.readString();
        negTitle = pIn.readString();
        negContents = pIn.readString();
        negDismiss = pIn.readString();
        posTitle = pIn.readString();
        posContents = pIn.readString();
        posRate = pIn.readString();
        posDismiss = pIn.readString();
        posRateUrl = pIn.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The superclass data is written first so the Parcel constructor can hand the stream to
        // super(pIn) before reading the strings below.
        super.writeToParcel(dest, flags);
        dest.writeString(globalTitle);
        dest.writeString(globalContents);
        dest.writeString(globalPos);
        dest.writeString(globalNeg);
        dest.writeString(globalDismiss);
        dest.writeString(negTitle);
        dest.writeString(negContents);
        dest.writeString(negDismiss);
        dest.writeString(posTitle);
        dest.writeString(posContents);
        dest.writeString(posRate);
        dest.writeString(posDismiss);
        dest.writeString(posRateUrl);
    }

    /**
     * Required by Parcelable so Intent extras of this type can be rebuilt on the receiving side.
     */
    public static final Creator<EvaluationCampaign> CREATOR =
            new Creator<EvaluationCampaign>() {
                public EvaluationCampaign createFromParcel(Parcel in) {
                    return new EvaluationCampaign(in);
                }

                public EvaluationCampaign[] newArray(int size) {
                    return new EvaluationCampaign[size];
                }
            };

}
