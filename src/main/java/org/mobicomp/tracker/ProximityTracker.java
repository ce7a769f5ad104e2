package org.mobicomp.tracker;

import org.mobicomp.context.ContextElement;
import org.mobicomp.context.ContextService;
import org.mobicomp.io.LogWriter;
import org.mobicomp.spatial.Point;
import org.mobicomp.spatial.SpatialObject;

/**
 * Watches location.point in its own daemon thread, about once a second. When the position is
 * range or more from the centre (within range, when inside is set), it announces that once,
 * through the log and as the context's ProximityTracker.alert, and stops.
 */
public class ProximityTracker implements Runnable {

    /** The context name of the announcements. */
    public static final String ALERT = "ProximityTracker.alert";

    private final Point centre;
    private final String label;
    private final int range;
    private final boolean inside;

    public ProximityTracker(Point centre, String label, int range, boolean inside) {
        this.centre = centre;
        this.label = label;
        this.range = range;
        this.inside = inside;
        // The fields are set before start, so the new thread sees them.
        Thread thread = new Thread(this, "ProximityTracker " + label);
        // A daemon thread, so it does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        ContextService cs = ContextService.getService();
        try {
            while (true) {
                ContextElement ce = cs.get("location.point");
                if (ce != null) {
                    // location.point must hold a SpatialObject with a Point geometry, in the
                    // centre's system and units; nothing is converted.
                    Point p = (Point)((SpatialObject)ce.getObject()).getGeometry();
                    double distance = Math.hypot(p.getX() - centre.getX(), p.getY() - centre.getY());
                    // With centre (0,0) and position (3,4), the distance is 5, so range 5 fires
                    // when inside is unset but not when it is set.
                    if (inside ? distance < range : distance >= range) {
                        String message = label + (inside ? " within " : " at or beyond ") + range;
                        LogWriter.write("ProximityTracker", message);
                        cs.put(new ContextElement(ALERT, message, true));
                        return;
                    }
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // stops watching
        }
    }
}
