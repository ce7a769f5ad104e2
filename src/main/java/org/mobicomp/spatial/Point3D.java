/*
 * A point with a height; the copy constructor copies all three coordinates, and distance measures
 * straight-line distance in three dimensions.
 */
package org.mobicomp.spatial;

/** A point with a height. */
public class Point3D extends Point {

    protected double z;

    public Point3D(double x, double y, double z) {
        super(x, y);
        this.z = z;
    }

    public Point3D(Point3D p) {
        this(p.x, p.y, p.z);
    }

    /**
     * From (0,0,0) to (3,4,12) gives sqrt(9+16+144) = 13.
     */
    public double distance(Point3D p) {
        double dx = p.x - x;
        double dy = p.y - y;
        double dz = p.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
