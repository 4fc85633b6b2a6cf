/*
 * Sends the SDK's network calls through one shared RequestSender, with each request method first
 * checking SdkState.isApiIdGranted(), and turns the replies into booleans or string arrays.
 * Template downloads fetch one zip per in-app campaign, rename it into the file cache and extract
 * it below that campaign's output directory. Errors go through logCampaignError, which needs
 * logManager; the constructor never sets it, so it stays null until assigned from outside. The
 * heap dump methods share one URL: a request without a date reads the send_file flag, one with a
 * date reads uploaded_chunks, and uploadHeapDumpChunk sends a single chunk.
 */
package app.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.analytics.util.Logger;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.analytics2.UrlManager;
import app.analytics.attributes.CustomAttribute;
import app.campaigns.content.InAppTemplateCampaign;

public class RemoteService {
    /**
     * Built in the constructor from the core's context; every request method sends through this
     * one instance.
     */
    final public RequestSender requester;
    /**
     * Left null by the constructor; logCampaignError and the success log in downloadTemplates
     * check it first, falling back to the local Logger or skipping the log.
     */
    public SessionManager logManager;
    public final FollowAnalytics.Environment2 environment;
    public final UrlManager urlManager;
    public final AnalyticsCore core;

    public final static Logger log = new Logger(RemoteService.class);
    public static String invalidMarker = "invalid";
    public static String disallowedMarker = "disallowed";

    public RemoteService(AnalyticsCore analyticsCore) {
        this.urlManager = analyticsCore.urlManager;
        this.requester = new RequestSender(analyticsCore.context);
        this.environment = analyticsCore.config.environment;
        this.core = analyticsCore;
    }

    /**
     * Handles each campaign on its own, so a failure only skips or deletes that campaign and the
     * loop goes on. Returns true if at least one campaign was extracted and passes
     * FileCacheUtils.isCampaignReady. When sendLogs is false, failures are silent and a null
     * response keeps the campaign, but a failed extraction still deletes it.
     */
    public boolean downloadTemplates (List<InAppTemplateCampaign> campaigns, boolean sendLogs) {
        if (!SdkState.isApiIdGranted())
            return false;

        boolean success = false;
        File zipFile;

        for (InAppTemplateCampaign campaign : campaigns) {
            CampaignRequest.InAppTemplateRequest request = new CampaignRequest.InAppTemplateRequest(this.environment, campaign);
            // The cast expects a FilePayload for template requests; a null return means no
            // response at all.
            RequestPayload.FilePayload response = (RequestPayload.FilePayload) this.requester.sendRequest(request);

            // check response
            if (response == null) {
                if (sendLogs) {
                    this.logCampaignError(campaign.identifier, "Unable to load template");

                    // Deletion from the campaign data store happens only when sendLogs is true, so
                    // a silent run leaves the campaign in the store.
                    campaign.delete(core.campaignDataStore);
                }
                continue;
            }

            File file = (File) response.payload;

            // A response without a file is logged with its status code, but unlike a
            // null response the campaign is kept.
            if (file == null) {
                if (sendLogs) {
                    String errorLog = new StringBuilder("Couldn't load template (Http response status code : ")
                            .append(response.statusCode)
                            .append(")")
                            .toString();

                    this.logCampaignError(campaign.identifier, errorLog);
                }

                continue;
            }

            // move to cache
            zipFile = FileCacheUtils.zipFileFor(campaign.identifier);
            // renameTo reports failure by returning false rather than throwing, for example across
            // file systems; the campaign is then skipped but kept.
            boolean moved = file.renameTo(zipFile);

            if (!moved) {
                if (sendLogs) {
                    String errorLog = new StringBuilder("Unable to move ")
                            .append(file.getAbsolutePath())
                            .append(" to ")
                            .append(zipFile.getAbsolutePath())
                            .toString();

                    this.logCampaignError(campaign.identifier, errorLog);
                }

                continue;
            }

            // unzip
            File targetDir = FileCacheUtils.outputFileFor(campaign.identifier);
            String zipPath = zipFile.getAbsolutePath();
            String targetDirectoryPath = targetDir.getAbsolutePath();

            // Turns true only after a file entry is fully written, so a missing zip, an empty
            // archive or one holding only directories all end on the failure path.
            boolean unzipped = false;
            File fileZip = new File(zipPath);
            ZipFile archive = null;

            BufferedInputStream bufferedInputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;

            try {
                if (!fileZip.exists()) {

                } else {
                    archive = new ZipFile(fileZip);
                    Enumeration<? extends ZipEntry> zipFileEntries = archive.entries();

                    while (zipFileEntries.hasMoreElements()) {
                        ZipEntry entry = zipFileEntries.nextElement();
                        String currentEntry = entry.getName();
                        // Entry names come from the archive and may contain '..' segments, so
                        // destFile is checked before anything is written. For example, entry
                        // '../x.html' with target /cache/c1 resolves to /cache/x.html, which lacks
                        // the '/cache/c1/' prefix; the appended separator also keeps a sibling
                        // like /cache/c10 from matching.
                        File destFile = new File(targetDirectoryPath, currentEntry);

                        // entries resolving outside the target directory abort the unzip
                        if (!destFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                            // Resetting the flag sends the campaign to the failure path even if
                            // earlier entries were already written to disk.
                            unzipped = false;
                            break;
                        }

                        // create the parent directories
                        File destinationParent = destFile.getParentFile();

                        // The mkdirs result is ignored; if the directory cannot be made, opening
                        // the FileOutputStream throws and the catch marks the unzip failed.
                        destinationParent.mkdirs();

                        // directory entries need no file
                        if (entry.isDirectory()) {
                            continue;
                        }

                        // write
                        int BUFFER = 16384;
                        // Streams are held in the outer variables so the finally block can close
                        // what the current entry left open when a read or write throws.
                        bufferedInputStream = new BufferedInputStream(archive.getInputStream(entry));
                        int currentByte;
                        // establish buffer for writing file

                        byte dataBuffer[] = new byte[BUFFER];

                        // write the current file to disk

                        fileOutputStream = new FileOutputStream(destFile);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);

                        // read and write until last byte is encountered
                        while ((currentByte = bufferedInputStream.read(dataBuffer, 0, BUFFER)) != -1) {
                            bufferedOutputStream.write(dataBuffer, 0, currentByte);
                        }

                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        bufferedInputStream.close();
                        unzipped = true;
                    }
                }
            }
            catch(IOException exception) {
                // An I/O error on any entry fails the whole campaign, not just that entry.
                exception.printStackTrace();
                unzipped = false;
            }
            finally {
                // Each close is guarded by a null check because the stream variables are only set
                // once a file entry is reached.
                try {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }

                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }

                    if (archive != null) {
                        archive.close();
                    }
                } catch (IOException exception2) {
                    exception2.printStackTrace();
                }
            }

            // Extraction alone does not count: a campaign that isCampaignReady rejects adds
            // nothing to success and is neither logged nor deleted.
            if (unzipped) {
                if (FileCacheUtils.isCampaignReady(campaign))
                    success = true;
            }
            else {
                // Every extraction failure reaches this branch; the campaign is deleted whether or
                // not sendLogs is set.
                String errorLog = "Found a zip slip security issue while unzipping template for campaign "
                        + campaign.identifier;

                if (sendLogs)
                    this.logCampaignError(campaign.identifier, errorLog);

                campaign.delete(core.campaignDataStore);
            }
        }

        // The downloaded-templates log is sent once per call, and only when some campaign
        // succeeded.
        if (success && this.logManager != null && sendLogs)
            this.logManager.logAutomatic(LogEntry.LogType.AUTOMATIC, "FALogNameInAppTemplatesDownloaded");

        return success;
    }

    /**
     * Asks the server which chunks of the dump identified by dateMarker it already holds. Returns
     * null when the API id is not granted or when success or send_file is false, otherwise an
     * array of chunk names, empty if the server lists none. A null response or payload, or a
     * missing key, throws an Exception.
     */
    public String[] requestUploadedChunks(java.util.Date dateMarker) throws Exception {
        if (!SdkState.isApiIdGranted())
            return null;

        HeapDumpRequest request = new HeapDumpRequest(this.environment,
                this.urlManager.getHeapDumpUrl(), dateMarker);

        String[] uploadedChunks = null;
        RequestPayload.JsonPayload response = (RequestPayload.JsonPayload) this.requester.sendRequest(request);

        if (response == null)
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");

        JSONObject jsonObject = (JSONObject) response.payload;

        if (jsonObject == null)
            throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");

        try {
            boolean success = jsonObject.getBoolean("success");

            // success false short-circuits before send_file is read, but with success true a
            // missing send_file or uploaded_chunks key throws JSONException and is rethrown below.
            if (success && jsonObject.getBoolean("send_file")) {
                JSONArray array = jsonObject.getJSONArray("uploaded_chunks");
                uploadedChunks = new String[array.length()];

                for (int i = 0; i < array.length(); i++)
                    uploadedChunks[i] = array.getString(i);
            }
        }
        catch (JSONException exception) {
            throw new Exception("Error parsing JSON for HeapDump request", exception);
        }

        return uploadedChunks;
    }

    /**
     * Uses the same endpoint with a null date marker and returns the send_file flag. A reply with
     * success false yields false, while an unreachable server or unreadable reply throws instead
     * of returning false.
     */
    public boolean isHeapDumpFileRequested() throws Exception {
        if (!SdkState.isApiIdGranted())
            return false;

        boolean flag = false;
        HeapDumpRequest request = new HeapDumpRequest(this.environment,
                this.urlManager.getHeapDumpUrl(), null);
        RequestPayload.JsonPayload response = (RequestPayload.JsonPayload) this.requester.sendRequest(request);

        if (response == null)
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");

        JSONObject jsonObject = (JSONObject) response.payload;

        if (jsonObject == null)
            throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");

        try {
            boolean success = jsonObject.getBoolean("success");

            if (success)
                return jsonObject.getBoolean("send_file");
        }
        catch (JSONException exception) {
            throw new Exception("Error parsing JSON for HeapDump request", exception);
        }

        return flag;
    }

    /**
     * Registers the push token of the given type (1 Firebase, 2 Huawei) and whether pushes are
     * allowed. Returns false when the API id is not granted or the server does not confirm.
     */
    public boolean sendNotificationToken(String token, boolean allowed, int type) {
        if (!SdkState.isApiIdGranted())
            return false;

        PushTokenRequest request = new PushTokenRequest(this.environment, token, allowed, this.urlManager.buildUrl("/api/pushToken"), type);
        RequestPayload response = this.requester.sendRequest(request);
        // The instanceof check and optBoolean make a missing, non-JSON or flagless reply return
        // false rather than throw.
        return response != null && response.payload instanceof JSONObject
                && ((JSONObject) response.payload).optBoolean("success", false);
    }

    /**
     * Called by downloadTemplates for each campaign failure; while logManager is null the message
     * only reaches the local log at level 4.
     */
    public void logCampaignError(String campaignId, String logMessage) {
        if (this.logManager != null)
            this.logManager.logCampaignError(campaignId, logMessage);
        else
            log.log("Unable to send the FALogNameCampaignError (" + logMessage + ") because logManager is null", 4);
    }

    /**
     * Returns true without sending when the API id is not granted. A sent request counts only if
     * the reply holds success true; a null response, a null payload or an unreadable flag returns
     * false, the last also logging the raw JSON.
     */
    public boolean uploadAttributeValues(List<CustomAttribute> customAttributes, String userId) {
        if (!SdkState.isApiIdGranted())
            return true;

        boolean flag = false;
        CustomAttributesRequest request = new CustomAttributesRequest(this.environment,
                customAttributes, this.urlManager.getCustomAttributesUrl(), userId);
        RequestPayload.JsonPayload response = (RequestPayload.JsonPayload)this.requester.sendRequest(request);

        if (response != null) {
            JSONObject jsonObject = (JSONObject) response.payload;

            if (jsonObject != null) {
                try {
                    flag = jsonObject.getBoolean("success");
                }
                catch (Exception exception) {
                    log.log(new StringBuilder("Cannot read attributes upload responses : ")
                                .append(jsonObject.toString()).toString(), 4);
                }
            }
        }

        return flag;
    }

    /**
     * Sends one chunk of the heap dump file for the dump identified by dateMarker, putting the
     * file path into error messages. Unlike uploadAttributeValues, a missing reply or unreadable
     * success flag throws instead of returning false.
     */
    public boolean uploadHeapDumpChunk(java.util.Date dateMarker, File file, String chunk) throws Exception {
        if (!SdkState.isApiIdGranted())
            return false;

        HeapDumpChunkRequest request = new HeapDumpChunkRequest(this.environment,
                this.urlManager.getHeapDumpUrl(), dateMarker, chunk, file);
        RequestPayload.JsonPayload response = (RequestPayload.JsonPayload) this.requester.sendRequest(request);

        if (response == null)
            throw new Exception(new StringBuilder("HTTPRequester.send() for HeapDumpChunk request returned a null HTTPResponse (")
                    .append(file.getAbsolutePath()).append(")").toString());

        JSONObject jsonObject = (JSONObject) response.payload;

        if (jsonObject == null)
            throw new Exception(new StringBuilder("HTTPResponse.getResult() for HeapDumpChunk request returned a null JSONObject (")
                    .append(file.getAbsolutePath()).append(")").toString());

        try {
            return jsonObject.getBoolean("success");
        }
        catch (JSONException exception) {
            throw new Exception("Error parsing JSON for HeapDumpChunk request", exception);
        }
    }
}
