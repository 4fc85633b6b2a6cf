/*
 * Builds an in-app campaign whose content is an HTML template cached on disk. fromJson reads the
 * template url and the display options, falling back to a default DisplayOption when none parse.
 * toNotification points the push message at the cached index.html through getIndexUrl. show checks
 * FileCacheUtils first, then starts InAppTemplateActivity only for popup or fullscreen display
 * types. Parcel order is superclass data, url, then settings.
 */
package app.campaigns.content;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import app.analytics.util.Logger;
import app.display.CampaignDisplayManager;
import app.display.options.DisplayOption;
import app.net.FileCacheUtils;
import push.message.PushMessage;

import com.dorbevex.android.internal.activities.InAppTemplateActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppTemplateCampaign extends Campaign {

    /**
     * The template url
     */
    public String url;

    /**
     * The display setting of this template
     */
    public DisplayOption settings = new DisplayOption();

    public InAppTemplateCampaign() {
    }

    public static final Logger LOG3 = new Logger(InAppTemplateCampaign.class);

    /**
     * Build a new {@link InAppTemplateCampaign} instance from the given JSONObject
     *
     * @param pIdentifier a string identifier to disambiguate campaigns
     * @param pJSON       JSON data describing the campaign
     * @return the parsed campaign
     */
    public static InAppTemplateCampaign fromJson(final String pIdentifier, final JSONObject pJSON) throws JSONException {
        final InAppTemplateCampaign campaign = new InAppTemplateCampaign();
        campaign.identifier = pIdentifier;
        campaign.type = Type.IN_APP_TEMPLATE;
        final DisplayOption option = DisplayOption.parseSdkOptions(pJSON);
        // parseSdkOptions can return null, so settings is replaced by a default DisplayOption,
        // which the constructor already provides.
        campaign.settings = option == null ? new DisplayOption() : option;
        // A missing "url" key throws JSONException out of fromJson, so no partially built campaign
        // is returned.
        campaign.url = pJSON.getString("url");
        return campaign;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PushMessage toNotification() {
        final PushMessage pm = super.toNotification();
        pm.contentUrl = getIndexUrl();
        pm.type = "template";
        // The layout is the enum constant's name, so a POPUP type gives "POPUP".
        pm.layout = settings.type.name();
        pm.isInApp = true;
        return pm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show(final Context pContext) {

        if (FileCacheUtils.isCampaignReady(this))
        {
            // A ready campaign that is neither POPUP nor FULLSCREEN is not shown here, and nothing
            // is logged.
            if (isModal())
            {
                final Intent intent = new Intent(pContext, InAppTemplateActivity.class);
                intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", this);
                CampaignDisplayManager.withNewTaskFlag(pContext, intent);
                intent.putExtra("should_send_log", false);
                pContext.startActivity(intent);
            }
        } else
        {
            LOG3.log("Unable to display In-App. The cached template might have been deleted.", 4);
        }
    }

    /**
     * Reached only through CREATOR, and reads the same order writeToParcel writes: superclass,
     * url, settings.
     */
    private InAppTemplateCampaign(Parcel in) {
        super(in);
        url = in.readString();
        settings = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeParcelable(settings, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InAppTemplateCampaign> CREATOR = new Creator<InAppTemplateCampaign>() {
        @Override
        public InAppTemplateCampaign createFromParcel(Parcel in) {
            return new InAppTemplateCampaign(in);
        }

        @Override
        public InAppTemplateCampaign[] newArray(int size) {
            return new InAppTemplateCampaign[size];
        }
    };

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("InAppTemplateCampaign{");
        builder.append("option=").append(settings);
        return builder.append('}').toString();
    }

    public String getIndexUrl() {
        final String path = FileCacheUtils.outputFileFor(identifier).getAbsolutePath();
        return new StringBuilder("file://").append(path).append("/index.html").toString();
    }

    public boolean isModal() {
        return settings.type == DisplayOption.Type2.POPUP || settings.type == DisplayOption.Type2.FULLSCREEN;
    }
}
