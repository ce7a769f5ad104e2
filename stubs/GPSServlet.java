/*
 * A stand-in for the GPS receiver, a device that this machine lacks; only `mvn jetty:run` maps it,
 * at /servlet/GPS (stubs/override-web.xml). It takes x and y (and optional z, and srs, which
 * defaults to GPSPrefs.srsName) and puts that position into the context as location.point, as a
 * receiver's fix would; it answers with the position that it set.
 */
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mobicomp.context.ContextElement;
import org.mobicomp.context.ContextService;
import org.mobicomp.spatial.Point3D;
import org.mobicomp.spatial.SRSFactory;
import org.mobicomp.spatial.SpatialConverter;
import org.mobicomp.spatial.SpatialObject;
import org.mobicomp.tracker.gps.GPSPrefs;

public class GPSServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        String z = request.getParameter("z");
        String srs = request.getParameter("srs");
        SpatialObject fix = new SpatialObject(
            new Point3D(Double.parseDouble(request.getParameter("x")),
                        Double.parseDouble(request.getParameter("y")),
                        z == null ? 0 : Double.parseDouble(z)),
            SRSFactory.getSRS(srs == null ? GPSPrefs.srsName : srs));
        ContextService.getService().put(new ContextElement("location.point", fix, false));
        response.setContentType("text/plain");
        response.getWriter().println("location.point " + SpatialConverter.formatString(fix, 3, 6, true));
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        doGet(request, response);
    }
}
