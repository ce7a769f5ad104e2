/*
 * Pairs a position the receiver reported with the time it was taken, and prints both together as
 * one line for display.
 */
package org.mobicomp.gps;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mobicomp.spatial.SpatialConverter;
import org.mobicomp.spatial.SpatialObject;

/** A position that the GPS receiver gave, and when. */
public class GPSObservation implements Serializable {

    private final SpatialObject position;
    private final Date time;

    public GPSObservation(SpatialObject position, Date time) {
        this.position = position;
        this.time = time;
    }

    /**
     * Three dimensions add the height only when the position is a Point3D, so output looks like
     * "530250.0 179650.0 12.5 EPSG:27700 at " followed by the time to the second.
     */
    public String toString() {
        return SpatialConverter.formatString(position, 3, 1, true) + " at " +
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }
}
