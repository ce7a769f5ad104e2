package org.mobicomp.tracker.gps;

/** The GPS settings. */
public class GPSPrefs {

    /** The system that GPS positions are given in: metres, as the survey grid measures. */
    public static String srsName = "EPSG:27700";

    /**
     * srsName is public and static, so a change reaches every later reader.
     */
    private static GPSPrefs prefs;

    public static synchronized GPSPrefs getPrefs() {
        if (prefs == null) {
            prefs = new GPSPrefs();
        }
        return prefs;
    }
}
