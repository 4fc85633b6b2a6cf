/*
 * Static helpers for media files: copying a stream into a file, shrinking a bitmap to a
 * 100-pixel-wide thumbnail, turning a bitmap into a single-line Base64 PNG string, and naming a
 * new timestamped image file under the app's external documents "attachments" folder. They share
 * no state and can be called independently.
 */
package app.media;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.mivario.pacsunv3.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MediaFileUtils {
    public static final void copyStream(InputStream inputStream, File outputFile) {
        // The input stream is placed in the try-with-resources too, so the caller's stream is
        // always closed here; I/O failures come back unchecked.
        try (InputStream inty = inputStream;
             FileOutputStream output = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[4 * 1024];
            while (true) {
                int read = inty.read(buffer);
                if (read < 0) break;
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static final Bitmap scaleBitmap(Bitmap originalBitmap) {
        int width = 100;
        // The height keeps the aspect ratio, e.g. 400×300 gives 100/400×300 = 75; the cast
        // truncates fractions.
        int height = (int) ((double) width / originalBitmap.getWidth() * originalBitmap.getHeight());
        return Bitmap.createScaledBitmap(
                originalBitmap,
                width,
                height, true
        );
    }

    public static final String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
        // Base64.DEFAULT breaks lines every 76 characters; removing "\n" yields one continuous
        // string.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT).replace(
                "\n",
                ""
        );
    }

    public static final File createImageFile(MainActivity main) {
        // Only a path is built; no file is created, and two calls in the same millisecond produce
        // the same name.
        return new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/attachments").getPath(),
                System.currentTimeMillis() + ".jpg");
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
