/*
 * Decodes an image file at a reduced sample size, turns it upright using its EXIF orientation, and
 * can save the result as PNG. The file is opened three separate times: once to read its bounds,
 * once to decode pixels, and once to read EXIF, because each pass consumes its stream.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decode a Bitmap with correct orientation
 */
public final class ImageCompressor {
  /**
   * Returns null when the pixels cannot be decoded; I/O errors from any of the three reads
   * propagate.
   */
  public static final Bitmap decodeRotatedBitmap(File imageFile) throws IOException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // With this flag the decoder only fills outWidth and outHeight and allocates no pixels.
    options.inJustDecodeBounds = true;
    try (FileInputStream boundsStream = new FileInputStream(imageFile)) {
      BitmapFactory.decodeStream(boundsStream, null, options);
    }

    int srcHeight = options.outHeight;
    int srcWidth = options.outWidth;
    Integer min = 512;
    int inSampleSize = 1;
    if (srcHeight > min.intValue() || srcWidth > min.intValue()) {
      int heightRatio = Math.round(srcHeight / (float) (int) min);
      int widthRatio = Math.round(srcWidth / (float) (int) min);
      // The smaller ratio keeps the sample small, e.g. a 4000×3000 image gives round(5.86)=6 and
      // round(7.81)=8, so 6; a 600×100 image gives 0, which the loop below raises.
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
      float totalPixels = srcWidth * srcHeight;

      // Anything more than 2x the requested pixels we'll sample down further
      float totalReqPixelsCap = (float) (min * min * 2);
      // Increases the sample until the pixel count is at most 524288 (2×512²); for 4000×3000,
      // 12000000/36 ≈ 333333 already fits, so 6 stays; a sample of 0 divides to infinity and is
      // raised to 1.
      while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
        inSampleSize++;
      }
    }

    options.inSampleSize = inSampleSize;
    options.inJustDecodeBounds = false;

    Bitmap img;
    try (FileInputStream imageStream = new FileInputStream(imageFile)) {
      img = BitmapFactory.decodeStream(imageStream, null, options);
    }
    if (img != null) {
      ExifInterface exif;
      try (FileInputStream exifStream = new FileInputStream(imageFile)) {
        exif = new ExifInterface(exifStream);
      }
      // A missing tag reads as 0; only the three plain rotations are handled, and every other
      // value, including mirrored ones, returns the decoded bitmap as is.
      int orientation = exif.getAttributeInt("Orientation", 0);
      float rotationAmount;
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          rotationAmount = 90f;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          rotationAmount = 180f;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          rotationAmount = 270f;
          break;
        default:
          return img;
      }

      Matrix matrix = new Matrix();
      matrix.postRotate(rotationAmount);
      // Rotating by 90 or 270 swaps width and height in the new bitmap; the source is then
      // recycled because only the rotated copy is returned.
      Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
          img.getHeight(), matrix, true);
      img.recycle();
      return rotatedImg;
    } else {
      return null;
    }
  }

  /**
   * Writes the decoded, upright image as PNG to the destination file; returns null on I/O or security errors.
   */
  public static final File compressImage(File imageFile, File destinationFile) {
    try {
      Bitmap bitmap = decodeRotatedBitmap(imageFile);
      // When decoding gives null, the destination is still created empty and its File returned,
      // since only exceptions yield null.
      FileOutputStream outputStream = new FileOutputStream(destinationFile);
      try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(outputStream, 8192)) {
        if (bitmap != null) {
          // PNG is lossless, so the quality value 85 has no effect.
          bitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      destinationFile = null;
    } catch (SecurityException e) {
      e.printStackTrace();
      destinationFile = null;
    }
    return destinationFile;
  }
}
