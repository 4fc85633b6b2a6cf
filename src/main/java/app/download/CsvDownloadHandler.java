/*
 * Handles WebView downloads whose URL is an inline data: URL of type text/csv. The percent-encoded
 * payload is decoded with the charset named in the URL, written as UTF-8 into the activity's cache
 * directory, and offered through a share chooser using a FileProvider URI. The activity field must
 * be set before a download arrives, because it supplies the cache directory, the provider
 * authority and the chooser launch. The return value tells the caller whether the download was
 * handled here (true) or should go elsewhere (false, also on a write failure).
 */
package app.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import app.webview.callback.DownloadListener2;

import com.mivario.pacsunv3.MainActivity;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CsvDownloadHandler implements DownloadListener2 {

  public static final String TAG = "a";
  /**
   * Read afresh at each use; when null, no share intent is started.
   */
  public MainActivity activity;

  @Override
  public boolean onDownload(String url, String userAgent,
                            String contentDisposition,
                            String mimeType, long contentLength) {
    Timber.d(TAG + " shouldOverrideFileDownload: " + url);
    Timber.d(TAG + " shouldOverrideFileDownload: " + mimeType);
    String metaContent;
    // Both the exact mime type and the data: scheme are required; every other download returns
    // false untouched.
    if ("text/csv".equals(mimeType) && url.startsWith("data:")) {
      FileOutputStream fileOutputStream = null;
      String encodingKey = ";charset=([A-Za-z0-9\\-]*),";
      Matcher metaGroups = Pattern.compile(encodingKey).matcher(url);
      metaContent = "utf-8";
      // The group is the text between ";charset=" and the next comma, e.g.
      // "data:text/csv;charset=iso-8859-1,a%2Cb" gives "iso-8859-1"; with no such parameter
      // "utf-8" stays.
      if (metaGroups.find()) {
        metaContent = metaGroups.group(1);
      }
      // The charset parameter is optional here too.
      Matcher csv = Pattern.compile("data:text/csv(?:;charset=[A-Za-z0-9\\-]*)?,(.*)").matcher(url);
      if (csv.find()) {
        String csvString;
        try {
          // Turns %XX sequences into bytes read in that charset and '+' into a space, so "a%2Cb"
          // becomes "a,b"; an unknown charset name is rethrown unchecked.
          csvString = URLDecoder.decode(csv.group(1), metaContent);
        } catch (UnsupportedEncodingException e) {
          throw sneakyThrow(e);
        }
        // The name comes from Content-Disposition or the URL; any result not ending in ".csv" is
        // replaced by a fixed name.
        String filename = URLUtil.guessFileName(url, contentDisposition, "text/csv");
        if (!filename.endsWith(".csv")) {
          filename = "attachment.csv";
        }
        File cacheDir = null;
        Activity activityRef = activity;
        if (activityRef != null) {
          cacheDir = activityRef.getCacheDir();
        }
        String cacheDirPath = String.valueOf(cacheDir);
        File file = new File(cacheDirPath + "/" + filename);
        try {
          // If the file already exists this returns false and the stream below overwrites its
          // content.
          file.createNewFile();
          fileOutputStream = new FileOutputStream(file);
          // Output is always UTF-8, whatever charset the URL declared.
          byte[] bytes = csvString.getBytes(StandardCharsets.UTF_8);
          fileOutputStream.write(bytes);
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/*");
          MainActivity act = activity;
          if (act != null) {
            // The authority is the package name plus ".fileprovider", and it must match a
            // FileProvider that covers the cache directory, or getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            Activity activityRef2 = activity;
            if (activityRef2 != null) {
              activityRef2.startActivity(Intent.createChooser(shareIntent, "share file with"));
            }
          }
        } catch (IOException ignored) {
          Timber.d("Error performing task");
          // Returning false after an I/O failure lets the caller fall back to its own download
          // handling.
          return false;
        } finally {
          closeQuietly(fileOutputStream);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Accepts null and logs close failures instead of throwing, so a failed close in the finally
   * block cannot replace the method's return value.
   */
  public final void closeQuietly(FileOutputStream closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        Timber.d("Stream doesnt not closed");
      }
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the checked exception leaves unchanged; the declared
    // RuntimeException return only lets callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }
}
