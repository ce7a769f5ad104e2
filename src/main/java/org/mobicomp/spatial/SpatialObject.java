/*
 * Pairs a geometry with the reference system its coordinates are in; getSRSName reads through that
 * system, so it needs a non-null one.
 */
package org.mobicomp.spatial;

import java.io.Serializable;

/** A geometry given in a spatial reference system. */
public class SpatialObject implements Serializable {

    private final Geometry geometry;
    private final SpatialReferenceSystem srs;

    public SpatialObject(Geometry geometry, SpatialReferenceSystem srs) {
        this.geometry = geometry;
        this.srs = srs;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public SpatialReferenceSystem getSRS() {
        return srs;
    }

    public String getSRSName() {
        return srs.getName();
    }
}
