package org.mobicomp.spatial;

/** A position in the plane of its spatial reference system. */
public class Point extends Geometry {

    protected double x;
    protected double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** The bearing to another point in radians, clockwise from north (the y axis), 0 to 2 pi. */
    public double bearing(Point to) {
        // The arguments are east then north: from (0,0), (1,0) gives pi/2, and (-1,0) gives -pi/2,
        // which becomes 3 pi/2.
        double b = Math.atan2(to.x - x, to.y - y);
        return b < 0 ? b + 2 * Math.PI : b;
    }
}
