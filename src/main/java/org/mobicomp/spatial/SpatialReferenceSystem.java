package org.mobicomp.spatial;

import java.io.Serializable;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * A spatial reference system, known by its name (such as EPSG:27700); proj4j does the projections.
 */
public class SpatialReferenceSystem implements Serializable {

    /**
     * Static, so they are no part of a serialized instance.
     */
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();

    private final String name;

    public SpatialReferenceSystem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Turns p, given in the system from, into this system, in place. */
    public void transform(Point3D p, SpatialReferenceSystem from) {
        ProjCoordinate result = new ProjCoordinate();
        // A transform is built on every call; in EPSG:4326, x is longitude, so (-0.12463,
        // 51.50073) becomes about (530250, 179650) in EPSG:27700.
        TRANSFORMS.createTransform(CRS_FACTORY.createFromName(from.name),
                                   CRS_FACTORY.createFromName(name))
            .transform(new ProjCoordinate(p.x, p.y), result);
        // Only x and y change; z keeps its value.
        p.x = result.x;
        p.y = result.y;
    }

    public boolean equals(Object o) {
        return o instanceof SpatialReferenceSystem && name.equals(((SpatialReferenceSystem)o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
