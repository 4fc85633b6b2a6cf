package app.net;

import android.content.Context;

import java.io.File;

import app.campaigns.content.Campaign;
import app.campaigns.content.InAppTemplateCampaign;
import app.analytics.util.Logger;

/**
 * initDirectories must run before the path helpers. Until then both directories are null, and the
 * helpers build paths relative to the working directory.
 */
public class FileCacheUtils {

    public static final Logger LOG = new Logger(FileCacheUtils.class);

    /**
     * Zip files cache folder
     */
    public static File inCacheDir = null;

    /**
     * Unzipped files cache folder
     */
    public static File outCacheDir = null;

    /**
     * Initializes both the IN and OUT directories
     */
    public static void initDirectories(Context context) {
        inCacheDir = new File(context.getExternalCacheDir(), "fa_in");
        if (!inCacheDir.exists()) {
            inCacheDir.mkdirs();
        }
        outCacheDir = new File(context.getExternalCacheDir(), "fa_out");
        if (!outCacheDir.exists()) {
            outCacheDir.mkdirs();
        }

        LOG.debug("INDEX OUTPUT :" + outCacheDir.getAbsolutePath());
    }

    /**
     * Returns the unzipped file for the given campaign identifier in the output cache folder
     */
    public static File outputFileFor(String identifier) {
        // Characters outside the allowed set become '_', so "promo/1 a" becomes "promo_1_a".
        // Identifiers that differ only in replaced characters, such as "a/b" and "a b", map to the
        // same path.
        return new File(outCacheDir, identifier.replaceAll("[^a-zA-Z0-9-_\\.]", "_"));
    }

    /**
     * Returns the zip file for the given campaign identifier in the input cache folder
     */
    public static File zipFileFor(String identifier) {
        // Uses the same mapping as outputFileFor with ".zip" appended, so "promo/1" becomes
        // "promo_1.zip".
        return new File(inCacheDir, identifier.replaceAll("[^a-zA-Z0-9-_\\.]", "_") + ".zip");
    }

    /**
     * Checks whether a file for the given campaign file exists in the cache folder
     * @param campaign
     * @return true if a file exists or if its not an InApp campaign, otherwise false
     */
    public static boolean isCampaignReady(Campaign campaign) {

        // If the campaign is an InApp Template Campaign, check that the file of the template is there...
        if (campaign instanceof InAppTemplateCampaign) {

            File file = outputFileFor(campaign.identifier);
            if (!file.exists()) {

                return false;

            } else {

                // A template counts as ready only when its extracted folder holds index.html at
                // the top level.
                file = new File(file.getAbsolutePath() + "/index.html");

                if (!file.exists()) {
                    return false;
                }
            }
        }

        // In all other cases return true
        return true;
    }

}
