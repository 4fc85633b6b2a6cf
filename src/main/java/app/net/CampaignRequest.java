package app.net;

import java.net.MalformedURLException;
import java.net.URL;

import app.analytics.FollowAnalytics;
import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.campaigns.content.InAppTemplateCampaign;

/**
 * A {@link CampaignRequest} stores the request in order to load campaigns from server
 */
public class CampaignRequest extends BaseRequest {

    public static final Logger logger = new Logger(CampaignRequest.class);

    /**
     * Type 1 request with no body. The url passed up is null if the campaign url cannot be built.
     */
    public CampaignRequest(FollowAnalytics.Environment2 environment, URL url) {
        super(environment, 1, buildUrl(url), null);
    }

    /**
     * Build campaign url
     * @param url {@link URL} the url
     * @return {@link URL} the built Url
     */
    private static URL buildUrl(URL url) {
        URL campaignUrl = null;
        try {
            // The given url's text is the prefix. The query carries the app, device, locale and
            // density values as they are, with no encoding.
            String partialUrl = String.format("%s?FAID=%s&bundleId=%s&deviceId=%s&lang=%s&dpi=%s&inapp_api_version=3.0&sdkVersion=7.3.0&sdkPlatform=Android",
                    url, SdkState.getDorbeVexId(), SdkState.getPackageName(), SdkState.getDeviceId(), SdkState.getLocale(), SdkState.getDensityName());
            campaignUrl = new URL(partialUrl);
        } catch (MalformedURLException e) {
            logger.error("Impossible to build Campaign url...", e);
        }
        return campaignUrl;
    }

    /**
     * A InAppTemplateRequest stores the request in order to load inApp template from server
     */
    public static class InAppTemplateRequest extends BaseRequest {

        /**
         * The campaign whose template this request loads.
         */
        public InAppTemplateCampaign template;

        public InAppTemplateRequest(FollowAnalytics.Environment2 environment, InAppTemplateCampaign template) {
            // template.url is parsed once inside buildTemplateUrl, so a malformed template url is
            // logged and gives a null url instead of an exception.
            super(environment, 1, buildTemplateUrl(template.url), null);
            this.template = template;
        }

        /**
         * Build the template Url
         * @param template {@link String} template url
         * @return {@link URL} the InApp url
         */
        private static URL buildTemplateUrl(String template) {
            URL templateUrl = null;
            try {
                // Same query as the campaign url, built on the parsed template url.
                String partialUrl = String.format("%s?FAID=%s&bundleId=%s&deviceId=%s&lang=%s&dpi=%s&inapp_api_version=3.0&sdkVersion=7.3.0&sdkPlatform=Android",
                        new URL(template), SdkState.getDorbeVexId(), SdkState.getPackageName(), SdkState.getDeviceId(), SdkState.getLocale(), SdkState.getDensityName());
                templateUrl = new URL(partialUrl);
            } catch (MalformedURLException e) {
                CampaignRequest.logger.error("Impossible to build InApp Template url.", e);
            }
            return templateUrl;
        }
    }
}
