package org.mobicomp.spatial;

/** Hands out the spatial reference systems by name. */
public class SRSFactory {

    public static SpatialReferenceSystem getSRS(String name) {
        // A new object per call; equals compares names, so two objects for the same name match.
        return new SpatialReferenceSystem(name);
    }
}
