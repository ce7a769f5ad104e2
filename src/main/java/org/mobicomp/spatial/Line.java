package org.mobicomp.spatial;

import java.util.Vector;

/** A line through points, in the order added. */
public class Line extends Geometry {

    private final Vector<Point> points = new Vector<>();

    public void addPoint(Point p) {
        points.add(p);
    }

    public int numPoints() {
        return points.size();
    }

    /**
     * The index runs from 0 to numPoints() - 1; outside that range Vector throws.
     */
    public Point getPoint(int index) {
        return points.get(index);
    }
}
