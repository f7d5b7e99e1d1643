/*
 * Static conversions between bytes, hex text, 16-bit words and integers, plus small helpers for
 * location distance, calendar time, file writing and array joining. The methods hold no state, and
 * only byteArrayToMacString builds on another one, reshaping the output of byteArrayToHexString.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.GregorianCalendar;

public class DataHelpers {

    private static final int BITMASK_0F = 0x0F;
    private static final int BITMASK_F0 = 0xF0;
    private static final int BITMASK_FF = 0xFF;
    private static final int BITMASK_FF00 = 0xFF00;

    public static String byteArrayToHexString(byte[] manufdata) {
        StringBuilder bodyAsString = new StringBuilder();
        final int maxbytes = 35;
        int count = 0;
        for (byte mb : manufdata) {
            // Masking with 0xFF prints a negative byte as its unsigned value, so (byte) 0xAB gives
            // "0xab " rather than "0xffffffab "; {0x0A, 0xAB} yields "0x0a 0xab ".
            bodyAsString.append(String.format("0x%02x ", mb & BITMASK_FF));
            if (++count == maxbytes)
                count=0;
        }
        return bodyAsString.toString();
    }

    /**
     * Takes two hex digits per byte, high digit first, so "1a2B" gives {0x1A, 0x2B}. An odd length
     * throws StringIndexOutOfBoundsException on the last pair, and a non-hex character counts as
     * -1.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String byteArrayToMacString(byte[] manufdata) {
        // For {0xAA, 0x0B}, "0xaa 0x0b " becomes "0xaa:0b " after the first replace, "aa:0b "
        // after the second and "aa:0b" after the last.
        return byteArrayToHexString(manufdata).replace(" 0x", ":").replace("0x", "").replace(" ", "");
    }

    public static float distanceBetweenLocations(Location locA, Location locB) {
        float[] results = new float[3];
        Location.distanceBetween(locA.getLatitude(), locA.getLongitude(), locB.getLatitude(), locB.getLongitude(), results);
        // Index 0 of the result array holds the distance in meters; the remaining entries hold
        // bearings and are dropped.
        return results[0];
    }

    /**
     * Joins byte pairs big-endian into 16-bit words, so {0x12, 0x34, 0x56, 0x78} gives
     * " 0x1234,  0x5678". A line break follows every 15 words. The input must have an even,
     * non-zero length.
     */
    public static String byteArrayToWordHexString(byte[] resultData) {

        StringBuilder bodyAsString = new StringBuilder();

        int maxbytes = 15;
        int count = 0;

        for (int i=0; i<resultData.length; i+=2) {

            // The low byte must be masked before the OR: {0x01, 0x80} gives 0x0180, while an
            // unmasked 0x80 would sign-extend over the high byte and give 0xff80.
            char word = (char) (((resultData[i] & BITMASK_FF) << 8) | (resultData[i+1] & BITMASK_FF));
            bodyAsString.append(String.format(" 0x%04x, ", word & 0xFFFF));
            if (++count == maxbytes)
            {
                bodyAsString.append("\n");
                count=0;
            }
        }

        // drops the last ", " and a line break after it
        bodyAsString.setLength(bodyAsString.lastIndexOf(","));

        return bodyAsString.toString();
    }

    public static long dateToTimestamp(GregorianCalendar date) {
        long timestamp;
        try {
            // A non-lenient calendar with out-of-range fields throws IllegalArgumentException when
            // it computes the time; the current time is then returned instead of failing.
            timestamp = date.getTimeInMillis();
        } catch (IllegalArgumentException iae) {
            timestamp = System.currentTimeMillis();
        }
        return timestamp;
    }

    /**
     * Prints each char as a four-digit word, so {0x1234, 0x00ab} gives " 0x1234,  0x00ab". An
     * empty array leaves no comma, and the truncation below then throws
     * StringIndexOutOfBoundsException.
     */
    public static String charArrayToHexString(char[] array) {

        StringBuilder bodyAsString = new StringBuilder();

        final int maxbytes = 15;
        int count = 0;

        for (int i=0; i<array.length; i++) {
            char word = array[i];
            bodyAsString.append(String.format(" 0x%04x, ", word & 0xFFFF));
            if (++count == maxbytes)
            {
                bodyAsString.append("\n");
                count=0;
            }
        }

        // drops the last ", " and a line break after it
        bodyAsString.setLength(bodyAsString.lastIndexOf(","));

        return bodyAsString.toString();
    }

    public static void writeToFile(Context context, String absolutePath, String fileName, String data, boolean append) {

        // Every IOException, including a failed open, is dropped without notice, so the caller
        // can't tell whether anything was written.
        try {
            File filepath = new File(absolutePath);
            // mkdir creates only the last directory level, so if a parent is missing the directory
            // stays absent and the open below fails.
            if (!filepath.exists())
                filepath.mkdir();
            File file = new File(absolutePath, fileName);
            // With append true new data goes after the existing content; with false the file is
            // truncated first.
            FileOutputStream f = new FileOutputStream(file, append);
            // Closing the writer also closes the FileOutputStream; the writer uses the platform
            // default charset.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(f)) {
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Big-endian: the top byte comes first, so 0x01020304 gives {0x01, 0x02, 0x03, 0x04}; a null
     * value throws NullPointerException on unboxing.
     */
    public static byte[] integerToByteArray(Integer value) {

        byte[] bytes = new byte[4];
        int shift = 8;

        int i = 0;
        for (int j = 0; j < 4; j++) {
            // For j = 0 to 3 the shift runs 24, 16, 8, 0.
            i = (3 - j) * shift;
            bytes[j] = (byte) ((value >> i) & BITMASK_FF);
        }

        return bytes;
    }

    public static String[] concatStringArrays(String[] a, String[] b) {
        int aLen = a.length;
        int bLen = b.length;
        // Keeps the order a then b: {"a"} and {"b", "c"} give {"a", "b", "c"}.
        String[] c = new String[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }
}
