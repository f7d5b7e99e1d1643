/*
 * An AsyncTask. doInBackground writes the first tour passed to execute and returns the file, or
 * null on any exception. onPostExecute turns that result into exportSucceeded or exportFailed on
 * the main thread. The file is named tour_<id>.gpx in cache/gpx, so exporting the same tour again
 * overwrites it.
 */
package de.synevia.efix_e35.tour;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a tour's track points as a GPX 1.1 file into the cache folder that the FileProvider
 * shares, and reports the file or the failure.
 */
public class GPXExportTask extends AsyncTask<Tour, Void, File> {

    private final File mFolder;
    private final GPXExportInterface mListener;

    public GPXExportTask(Context context, GPXExportInterface listener) {
        mFolder = new File(context.getCacheDir(), "gpx");
        mListener = listener;
    }

    @Override
    protected File doInBackground(Tour... tours) {
        Tour tour = tours[0];
        // The pattern writes a literal Z, so the formatter has to run in UTC for the times to be
        // right. A new formatter is made on each run.
        SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        isoTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        File gpx = new File(mFolder, "tour_" + tour.getTourId() + ".gpx");
        try {
            // The result of mkdirs is ignored. If the folder is missing, the FileOutputStream
            // throws and the task returns null.
            mFolder.mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(gpx), StandardCharsets.UTF_8)) {
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<gpx version=\"1.1\" creator=\"e-fix E35\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                        + "<trk><name>" + escape(tour.getTourName()) + "</name><trkseg>\n");
                for (Location point : tour.getTrackpoints()) {
                    // Locale.US keeps a decimal point in every locale, for example
                    // lat="48.1371234". Seven places are used for coordinates and one for
                    // elevation.
                    out.write(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele><time>%s</time></trkpt>\n",
                            point.getLatitude(), point.getLongitude(), point.getAltitude(),
                            isoTime.format(new Date(point.getTime()))));
                }
                out.write("</trkseg></trk>\n</gpx>\n");
            }
            return gpx;
        } catch (Exception e) {
            return null;
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first. Otherwise "<" would become "&lt;" and then "&amp;lt;".
        // A null name gives an empty name element.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    protected void onPostExecute(File gpx) {
        if (gpx != null) {
            mListener.exportSucceeded(gpx);
        } else {
            mListener.exportFailed();
        }
    }
}
