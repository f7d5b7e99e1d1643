/*
 * Converts Android bitmaps into a compact byte stream and offers helpers to load, scale and save
 * bitmaps. convert drives the pipeline: it reads the pixels row by row and maps each one to a
 * two-bit palette code in createByteArrayOfColors. It then copies the codes into a grid indexed by
 * row, reorders them column by column with resort, and run-length encodes them with reduceArray.
 * The colors palette is shared by the mapping step. Each encoded byte carries a palette code in
 * its low two bits and a run count in its upper six, and no method keeps state between calls.
 */
package de.synevia.efix_e35.mmi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapFunctions {

  /**
   * Palette that pixels are matched against; the position of the closest entry becomes the pixel
   * code, except that a match on the last entry is coded as 0.
   */
  private static final int[] colors = {
      Color.rgb(255, 255, 255), //white
      Color.rgb(80, 80, 80), //grey
      Color.rgb(0, 0, 0), //black
      Color.rgb(0, 197, 255) //blue
  };

  private static final byte BLACK = 2;

  /**
   * Returns null when the asset cannot be opened or read; BitmapFactory also yields null for data
   * it cannot decode, and try-with-resources closes the stream in every case.
   */
  public static Bitmap getBitmapFromAsset(Context context, String filePath) {
    AssetManager assetManager = context.getAssets();
    Bitmap bitmap = null;
    try (InputStream is = assetManager.open(filePath)) {
      bitmap = BitmapFactory.decodeStream(is);
    } catch (final IOException e) {
      // asset not readable: return null
    }
    return bitmap;
  }

  /**
   * Scales each axis by its own factor, so the aspect ratio is not kept: a 100x50 bitmap resized
   * to 200x200 uses factors 2.0 and 4.0, and the source bitmap is left as it was.
   */
  public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
    int width = bm.getWidth();
    int height = bm.getHeight();
    float scaleWidth = (float) newWidth / width;
    float scaleHeight = (float) newHeight / height;
    // CREATE A MATRIX FOR THE MANIPULATION
    Matrix matrix = new Matrix();
    // RESIZE THE BIT MAP
    matrix.postScale(scaleWidth, scaleHeight);
    // "RECREATE" THE NEW BITMAP
    return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
  }

  /**
   * Finds each pixel's code as the index of the nearest palette colour by
   * MMIColour.calcColorDifference. A pixel that compares equal to the one before it reuses the
   * last code instead of searching again; previous starts as the first palette colour, so a
   * leading pixel equal to it gets 0 without a search.
   */
  private static byte[] createByteArrayOfColors(int[] pixels) {
    byte[] returnArray = new byte[pixels.length];
    byte bestIndex = 0;
    MMIColour previous = new MMIColour(colors[0]);
    for (int j = 0; j < returnArray.length; j++) {
      MMIColour c0 = new MMIColour(pixels[j]);
      // a pixel equal to the previous one keeps the previous index
      if (c0.compareTo(previous) != MMIColour.COLOURS_EQUAL) {
        // The search starts with entry 0 as the best guess, and the strict less-than below keeps
        // the earlier entry on ties.
        bestIndex = 0;
        double min_dif = MMIColour.calcColorDifference(c0, new MMIColour(colors[0]));
        for (byte i = 0; i < (byte) colors.length; i++) {
          MMIColour c = new MMIColour(colors[i]);
          //calculate the differences between the different colours
          double dif = MMIColour.calcColorDifference(c0, c);
          if (dif < min_dif) {
            // The fourth palette entry takes part in the distance comparison, but when it wins,
            // the pixel is stored as code 0.
            if (i == 3) {
              min_dif = dif;
              bestIndex = 0x00;
            } else {
              min_dif = dif;
              bestIndex = i;
            }
          }
        }
      }
      // Keeps only the low two bits, so the code cannot spill into the run-count bits that
      // reduceArray shifts above it.
      returnArray[j] = (byte) (bestIndex & 0x000000ff & 0x00000003);
      previous = c0;
    }
    return returnArray;
  }

  /**
   * Expects rawImg indexed by row and then column, with height rows. The output is column-major,
   * starting with the rightmost column and reading each column from the bottom row to the top. For
   * width 2 and height 3, ret[0..2] are raw[2][1], raw[1][1], raw[0][1], and ret[3..5] are
   * raw[2][0], raw[1][0], raw[0][0].
   */
  private static byte[] resort(byte[][] rawImg, int width, int height) {
    byte ret[] = new byte[width * height];
    for (int w = 0; w < width; w++) {
      for (int h = 0; h < height; h++) {
        ret[(w * height) + h] = rawImg[height - h - 1][width - w - 1];
      }
    }
    return ret;
  }

  /**
   * Packs each run of equal codes into one byte, with the code in bits 0-1 and a run length of 1
   * to 63 in bits 2-7. Longer runs are split, so 70 pixels of code 1 give 0xFD (63 of them) and
   * then 0x1D (7). The input must hold at least one element, since element 0 is read before the
   * loop.
   */
  private static byte[] reduceArray(byte[] pixelArray) {
    List<Byte> reducedArray = new ArrayList<Byte>();
    byte counter = 1;
    byte actualValue = pixelArray[0];
    for (int i = 1; i < pixelArray.length; i++) {
      if ((pixelArray[i] == actualValue) && (counter != 0x3F)) {
        counter++;
      } else {
        reducedArray.add((byte) (actualValue | (counter << 0x2)));
        counter = 1;
        actualValue = pixelArray[i];
      }
    }
    // Emits the last run, which the loop never closes.
    reducedArray.add((byte) (actualValue | (counter << 0x2)));
    byte[] returnArray = new byte[reducedArray.size()];

    for (int i = 0; i < returnArray.length; i++) {
      returnArray[i] = reducedArray.get(i);
    }
    return returnArray;
  }

  /**
   * getPixels fills the array row by row with a stride equal to the width, so index h * width + w
   * holds row h, column w.
   */
  public static byte[] convert(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    byte[] colorCodes = createByteArrayOfColors(pixels);
    //change order of pixelValues
    byte[][] bitmapPixels = new byte[height][width];
    for (int h = 0; h < height; h++) {
      for (int w = 0; w < width; w++) {
        bitmapPixels[h][w] = colorCodes[h * width + w];
      }
    }

    byte[] pixelArray = resort(bitmapPixels, width, height);

    return reduceArray(pixelArray);
  }

  /**
   * To check if the bitmap file has been created correctly, the bitmap can be saved to a
   * folder on the sdcard as a png file.
   */
  public static void saveBitmapToFile(Context context, Bitmap bitmap, String filename) {
    // Writes into created_files under the app-specific external directory, or under the internal
    // files directory when getExternalFilesDir returns null.
    String folderName = "";
    // check if external storage is available
    File externalDir = context.getExternalFilesDir(null);
    if (externalDir != null) {
      folderName = externalDir + "/created_files/";
    } else {
      // if external memory not available, use internal storage
      folderName = context.getFilesDir() + "/created_files/";
    }
    File folder = new File(folderName);
    // mkdir creates only the last directory level and its result is not checked, so a failure
    // surfaces as an exception when the stream is opened.
    if (!folder.exists()) {
      // create the folder
      folder.mkdir();
    }
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(folderName + "/" + filename);
      // PNG is lossless, so the quality argument of 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      // Failures are only printed, and the caller gets no sign that the file was not written.
      e.printStackTrace();
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
