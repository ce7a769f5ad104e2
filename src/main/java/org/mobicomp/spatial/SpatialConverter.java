package org.mobicomp.spatial;

import java.util.Locale;

/** Positions as text for the note pages. */
public class SpatialConverter {

    /**
     * A point object as text: its first dimensions coordinates (3 adds the height of a Point3D),
     * with decimals places, followed by its system's name when withSRS is set.
     */
    public static String formatString(SpatialObject so, int dimensions, int decimals,
                                      boolean withSRS) {
        // The geometry must be a Point; any other shape throws ClassCastException.
        Point p = (Point)so.getGeometry();
        String text = formatPoint(p, so.getSRS(), decimals, false);
        // The height is added only when asked for and present; a plain Point stays "x y".
        if (dimensions > 2 && p instanceof Point3D) {
            text += " " + format(((Point3D)p).z, decimals);
        }
        return withSRS ? text + " " + so.getSRSName() : text;
    }

    /** A point as "x y" with decimals places, followed by the system's name when withSRS is set. */
    public static String formatPoint(Point p, SpatialReferenceSystem srs, int decimals,
                                     boolean withSRS) {
        String text = format(p.x, decimals) + " " + format(p.y, decimals);
        return withSRS ? text + " " + srs.getName() : text;
    }

    private static String format(double value, int decimals) {
        // Locale.ROOT keeps a dot as the decimal separator: 12.34 with 1 decimal gives "12.3".
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }
}
