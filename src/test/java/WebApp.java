import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.mobicomp.context.ContextElement;
import org.mobicomp.context.ContextService;
import org.mobicomp.spatial.Point3D;
import org.mobicomp.spatial.SRSFactory;
import org.mobicomp.spatial.SpatialObject;

/** The webapp as web.xml joins it, in embedded Jetty, and a browser that keeps its session. */
public class WebApp {

    private static URI base;

    /**
     * The cookies keep one session across the calls of this browser; each new WebApp starts
     * another session.
     */
    private final HttpClient client =
        HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * One server serves all tests. Port 0 takes a free port, read back from the connector once it
     * has started.
     */
    private static synchronized URI base() throws Exception {
        if (base == null) {
            Server server = new Server(0);
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            // Parent-first loading gives the servlets the test's own classes, so both share one
            // ContextService.
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            base = URI.create("http://localhost:" +
                              ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/");
        }
        return base;
    }

    /** The page that the servlet answers to the parameters, given as name, value pairs. */
    public String get(String servlet, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        // Parameters must come in pairs; values are URL-encoded, names are not.
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request =
            HttpRequest.newBuilder(base().resolve("servlet/" + servlet + query)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Puts a position into the context as location.point, as the GPS receiver does. */
    public static void setLocation(double x, double y, String srs) {
        ContextService.getService().put(new ContextElement(
            "location.point", new SpatialObject(new Point3D(x, y, 0), SRSFactory.getSRS(srs)), false));
    }
}
