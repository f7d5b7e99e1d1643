/*
 * GPXExportTask calls these on the main thread with the written file or a failure.
 */
package de.synevia.efix_e35.tour;

import java.io.File;

public interface GPXExportInterface {
    void exportSucceeded(File gpx);

    void exportFailed();
}
