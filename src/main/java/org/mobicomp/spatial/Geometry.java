package org.mobicomp.spatial;

import java.io.Serializable;

/** The base of the shapes that notes carry. */
public abstract class Geometry implements Serializable {

    /**
     * Takes Point.bearing's radians, for example: pi/2 gives 90, and 3 pi/2 gives 270.
     */
    public static double toDegrees(double radians) {
        return Math.toDegrees(radians);
    }
}
