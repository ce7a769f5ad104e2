/*
 * Serves a three-step HTML workflow for recording one survey grid unit. "New" shows a form for
 * template, unit size, left and right walker counts and separation. "Start" reads the current
 * location from the context service, keeps it in the HTTP session and shows a second form that
 * carries those values as hidden fields. "Save" reads the end location and builds a field note
 * holding the walked line, one parallel track per walker and a closing polygon, then stores the
 * note and publishes it to the context service. Start must come before Save in the same session,
 * because saveUnit reads the start point that sendSaveForm stored there.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.mobicomp.context.ContextElement;
import org.mobicomp.context.ContextService;
import org.mobicomp.io.LogWriter;
import org.mobicomp.map.FieldMapPrefs;
import org.mobicomp.note.FieldNote;
import org.mobicomp.note.NoteLoader;
import org.mobicomp.note.NotePrefs;
import org.mobicomp.server.NoteServletUtils;
import org.mobicomp.spatial.Geometry;
import org.mobicomp.spatial.Line;
import org.mobicomp.spatial.Point;
import org.mobicomp.spatial.Point3D;
import org.mobicomp.spatial.SpatialObject;
import org.mobicomp.spatial.SpatialReferenceSystem;
import org.mobicomp.tracker.ProximityTracker;

/**
 * The SurveyGridServlet lets you define a 'survey grid unit' by walking its length.
 * The start location is taken when the unit is started and the end location when
 * it is saved. Tracks for the walkers on the left and right are drawn parallel to
 * this line at the given separation, and the unit is closed by a polygon lying
 * half a separation beyond the outermost walkers.
 */
public class SurveyGridServlet extends HttpServlet {
    /**
     * Values of the cmd parameter that doPost dispatches on; START_CMD and SAVE_CMD are also used
     * as submit button labels, so pressing a button sends the next step's command.
     */
    public static final String NEW_CMD = "New";
    public static final String START_CMD = "Start";
    public static final String SAVE_CMD = "Save";
    /** Number of walker counts offered on each side (0 .. MAX_WALKERS-1). */
    private static final int MAX_WALKERS = 10;

    /**
     * Defaults that init replaces when a non-empty init parameter of the same name exists; being
     * static, they are shared by every instance of the servlet.
     */
    public static String servletURL = "http://localhost:9090/servlet/SurveyGridServlet";
    public static String templateDir = "/MobiComp/FieldNote/templates";
    private NotePrefs notePrefs;
    private FieldMapPrefs mapPrefs;
    /**
     * Session of the request being handled, set at the start of each doPost and read by
     * sendSaveForm and saveUnit; doPost is synchronized so one request's session is not replaced
     * by another's mid-request.
     */
    private HttpSession session;
    private NoteServletUtils fnsUtils;

    /**
     * This is the init method called by the servlet container.
     * @exception ServletException
     */
    public void init () throws ServletException {
	// A null or empty init parameter keeps the static default.
	String url = getInitParameter ("servletURL");
	if (url != null && url.length() > 0) {
	    servletURL = url;
	}
	String dir = getInitParameter ("templateDir");
	if (dir != null && dir.length() > 0) {
	    templateDir = dir;
	}
        notePrefs = NotePrefs.getPrefs();
        // mapPrefs supplies the form defaults and the running unit counter that sendSaveForm
        // advances and saves.
        mapPrefs = FieldMapPrefs.getPrefs();
	fnsUtils = new NoteServletUtils();
    }

    /**
     * This is the doGet method which has to be provided by the application
     * in order to handle HTTP GET requests.
     * @param request HttpServletRequest object containing the client's request
     * @param response HttpServletResponse object containing the servlet's response
     * @exception ServletException
     * @exception IOException
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	// GET uses the same dispatch as POST, so the command and fields may also arrive in the query
	// string.
	doPost (request, response);
    }

    /**
     * This is the doPost method which has to be provided by the application
     * in order to handle HTTP POST requests.
     * @param request HttpServletRequest object containing the client's request
     * @param response HttpServletResponse object containing the servlet's response
     * @exception ServletException
     * @exception IOException
     */
    public synchronized void doPost (HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	// Creates a session when none exists, so the start point stored on Start can be found again on
	// Save.
	session = request.getSession(true);
	response.setContentType("text/html");
	PrintWriter out = response.getWriter();
	// A missing or unknown cmd matches no branch, and the response is an empty HTML page.
	String cmd = request.getParameter ("cmd");
	if (NEW_CMD.equals(cmd)) {
	    sendStartForm (request, response, out);
	}
	else if (START_CMD.equals(cmd)) {
	    sendSaveForm (request, response, out);
	}
	else if (SAVE_CMD.equals(cmd)) {
	    saveUnit (request, response, out);
	}
	// Runs after every branch, including helpers that returned early without writing anything.
	out.close();
    }

    /** Escapes text for use in HTML content and attribute values. */
    private static String escape (String s) {
	// Null yields the text "null", the same as string concatenation would print. For example,
	// a<b&"c" becomes a&lt;b&amp;&quot;c; single quotes are escaped too, so the result fits inside
	// either quote style.
	if (s == null) {
	    return "null";
	}
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': buf.append("&lt;"); break;
	    case '>': buf.append("&gt;"); break;
	    case '&': buf.append("&amp;"); break;
	    case '"': buf.append("&quot;"); break;
	    case '\'': buf.append("&#39;"); break;
	    default: buf.append(c);
	    }
	}
	return buf.toString();
    }
	
    private void sendStartForm (HttpServletRequest request, HttpServletResponse response,
				PrintWriter out) {
	String user = request.getParameter("user");
	String project = request.getParameter("project");
	// An invalid user or project returns without writing, leaving the page body empty.
	if (!fnsUtils.validUser(user) || !fnsUtils.validProject(project)) {
	    return;
	}
	fnsUtils.sendPageHeader ("New grid unit", "#80ff80", out);
	out.println ("<h2>"+escape(project)+": New Unit</h2>");
	out.println ("<form method=\"post\" action=\""+response.encodeURL(servletURL)
		     +"\">");
	out.println ("<input type=\"hidden\" name=\"project\" value=\""
		     +escape(project)+"\" />");
	out.println ("<input type=\"hidden\" name=\"user\" value=\""
		     +escape(user)+"\" />");
	out.println ("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
	out.println ("<tr><td colspan=\"2\"><b>Template:</b></td>");
	out.println ("<td colspan=\"2\"><select name=\"template\" size=\"1\">");
	out.println ("<option>none");
	// A null enumeration leaves "none" as the only template choice.
	Enumeration names = fnsUtils.getTemplateNames (templateDir);
	if (names != null) {
	    while (names.hasMoreElements()) {
		out.println ("<option>"+names.nextElement());
	    }
	}
	out.println ("</select></td></tr>");
	out.println ("<tr><td colspan=\"2\"><b>Unit size:</b></td>");
	out.println ("<td colspan=\"2\"><input type=\"text\" name=\"size\" value=\""
		     +mapPrefs.surveyGridSize+"\" size=\"4\" /></td></tr>");
	out.println ("<tr><td colspan=\"4\"><b>Walkers:</b></td></tr>");
	out.println ("<tr><td><b>Left:</b></td>");
	out.println ("<td><select name=\"left\" size=\"1\">");
	// Offers counts 0 to MAX_WALKERS-1 and preselects the stored preference; if the stored count
	// is outside that range, no option is marked selected.
	for (int i = 0; i < MAX_WALKERS; i++) {
	    if (i == mapPrefs.surveyGridLeft) {
		out.println ("<option selected>"+i);
	    }
	    else {
		out.println ("<option>"+i);
	    }
	}
	out.println ("</select></td>");
	out.println ("<td><b>Right:</b></td>");
	out.println ("<td><select name=\"right\" size=\"1\">");
	for (int i = 0; i < MAX_WALKERS; i++) {
	    if (i == mapPrefs.surveyGridRight) {
		out.println ("<option selected>"+i);
	    }
	    else {
		out.println ("<option>"+i);
	    }
	}
	out.println ("</select></td></tr>");
	out.println ("<tr><td colspan=\"2\"><b>Separation:</b></td>");
	out.println ("<td colspan=\"2\"><input type=\"text\" name=\"sep\" value=\""
		     +mapPrefs.surveyGridSep+"\" size=\"4\" /></td></tr>");
	out.println ("</table>");
	out.println ("<center><input type=\"submit\" name=\"cmd\" value=\""+START_CMD
		     +"\" /></center>");
	out.println ("</form>");
	fnsUtils.sendPageFooter ("SurveyGridServlet", out);
    }

    private void sendSaveForm (HttpServletRequest request, HttpServletResponse response,
			       PrintWriter out) {
	String user = request.getParameter("user");
	String project = request.getParameter("project");
	if (!fnsUtils.validUser(user) || !fnsUtils.validProject(project)) {
	    return;
	}
	String size = request.getParameter("size");
	try {
	    // If any step in this block throws, the error page is sent and no unit number is consumed.
	    SpatialObject start = (SpatialObject)ContextService.getService().get
		("location.point").getObject();
	    // Stored before the size is parsed, so a size that is not a whole number still leaves the
	    // start point in the session.
	    session.putValue ("SurveyGrid.start", start);
	    Point pStart = (Point)start.getGeometry();
	    int iLen = Integer.parseInt (size);
	    // Built with the start point, a label and the unit size; its reference is not kept here.
	    new ProximityTracker (pStart, "start of unit", iLen, false);
	}
	catch (Exception e) {
	    fnsUtils.sendErrorPage ("SurveyGridServlet",
				    "Unit not started: it needs a position and a whole unit size", out);
	    return;
	}
	// get the number for this grid unit
	int unit = mapPrefs.nextUnitNumber;
	// The counter is advanced and saved before the form is sent, so every started unit uses up a
	// number even if it is never saved.
	++mapPrefs.nextUnitNumber;
	mapPrefs.saveParameters();
	String sep = request.getParameter("sep");
	String left = request.getParameter("left");
	String right = request.getParameter("right");
	String template = request.getParameter("template");
	fnsUtils.sendPageHeader ("Grid unit: "+unit, "#ff8080", out);
	out.println ("<h2>"+escape(project)+", Unit: "+unit+"</h2>");
	out.println ("<form method=\"post\" action=\""+response.encodeURL(servletURL)
		     +"\">");
	out.println ("<input type=\"hidden\" name=\"project\" value=\""
		     +escape(project)+"\" />");
	out.println ("<input type=\"hidden\" name=\"unit\" value=\""
		     +unit+"\" />");
	out.println ("<input type=\"hidden\" name=\"user\" value=\""
		     +escape(user)+"\" />");
	// These hidden fields carry the Start form's values through to the Save request, where
	// saveUnit parses them.
	out.println ("<input type=\"hidden\" name=\"sep\" value=\""
		     +escape(sep)+"\" />");
	out.println ("<input type=\"hidden\" name=\"left\" value=\""
		     +escape(left)+"\" />");
	out.println ("<input type=\"hidden\" name=\"right\" value=\""
		     +escape(right)+"\" />");
	out.println ("<input type=\"hidden\" name=\"template\" value=\""
		     +escape(template)+"\" />");
	// With no template, or "none", a plain text area named text is shown; otherwise the template's
	// content is inserted, and its fields are submitted with the form and recorded as data items
	// by saveUnit.
	if (template == null || "none".equals(template)) {
	    out.println ("<textarea name=\"text\" wrap=\"virtual\" rows=\"3\" cols=\"28\">");
	    out.println ("</textarea>");
	}
	else {
	    fnsUtils.includeTemplate (templateDir, template, out);
	}
	out.println ("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
	out.println ("<tr colspan=\"2\"><td><b>Unit size:</b></td><td colspan=\"2\">"
		     +escape(size)+"</td></tr>");
	out.println ("<tr><td align=\"left\" colspan=\"4\"><b>Walkers:</b></td></tr>");
	out.println ("<tr><td><b>Left:</b></td>");
	out.println ("<td>"+escape(left)+"</td>");
	out.println ("<td><b>Right:</b></td>");
	out.println ("<td>"+escape(right)+"</td></tr>");
	out.println ("<tr><td><b>Separation:</b></td>");
	out.println ("<td>"+escape(sep)+"</td></tr>");
	out.println ("</table>");
	out.println ("<center><input type=\"submit\" name=\"cmd\" value=\""+SAVE_CMD
		     +"\" /></center>");
	out.println ("</form>");
	fnsUtils.sendPageFooter ("SurveyGridServlet", out);
    }

    private void saveUnit (HttpServletRequest request, HttpServletResponse response,
			   PrintWriter out) {
	String user = request.getParameter("user");
	String project = request.getParameter("project");
	if (!fnsUtils.validUser(user) || !fnsUtils.validProject(project)) {
	    return;
	}
	// Defaults apply when a parameter is absent or does not parse: no walkers on either side, and
	// the separation taken from the preferences.
	String text = "";
	int size = 50;
	int left = 0;
	int right = 0;
	int sep = mapPrefs.surveyGridSep;
	FieldNote fn = new FieldNote (notePrefs.idPrefix);
	fn.setTimestamp();
	fn.setAuthor (user);
	fn.setProjectName (project);
	fn.setGroupName ("SurveyGrid");
	// Every parameter except cmd, user and project becomes a data item, including the hidden unit
	// and template fields and any template fields; "group" instead replaces the group name set
	// above.
	Enumeration names = request.getParameterNames();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    if ("cmd".equals(name) || "user".equals(name) || "project".equals(name)) {
		continue;
	    }
	    String val = request.getParameter(name);
	    if ("group".equals(name)) {
		fn.setGroupName (val);
	    }
	    else {
		fn.addDataItem (name, val);
		if ("size".equals(name)) {
		    try {
			size = Integer.parseInt(val);
		    }
		    catch (Exception e) {
		    }
		}
		else if ("left".equals(name)) {
		    try {
			int n = Integer.parseInt(val);
			// Counts outside 0 to MAX_WALKERS-1 are ignored, keeping the default of 0.
			if (n >= 0 && n < MAX_WALKERS) {
			    left = n;
			}
		    }
		    catch (Exception e) {
		    }
		}
		else if ("right".equals(name)) {
		    try {
			int n = Integer.parseInt(val);
			if (n >= 0 && n < MAX_WALKERS) {
			    right = n;
			}
		    }
		    catch (Exception e) {
		    }
		}
		else if ("sep".equals(name)) {
		    try {
			sep = Integer.parseInt(val);
		    }
		    catch (Exception e) {
		    }
		}
	    }
	}
	try {
	    // With no start in the session this is null, getSRS throws, and the catch below sends the
	    // error page.
	    SpatialObject start = (SpatialObject)session.getValue ("SurveyGrid.start");
	    SpatialReferenceSystem srs = start.getSRS();
	    SpatialObject end = (SpatialObject)ContextService.getService().get
		("location.point").getObject();
	    // Both geometries must be Point3D; any other type makes the cast throw into the catch.
	    Point3D pStart = (Point3D)start.getGeometry();
	    Point3D pEnd = (Point3D)end.getGeometry();
	    double len = pStart.distance (pEnd);
	    // The bearing is in radians, since it is converted to degrees for the note and passed to
	    // sin and cos; leftP and rightP turn it a quarter turn to each side.
	    double bearing = pStart.bearing (pEnd);
	    double leftP = bearing - Math.PI/2.0;
	    double rightP = bearing + Math.PI/2.0;
	    fn.addDataItem ("length", Double.toString(len));
	    fn.addDataItem ("bearing", Double.toString(Geometry.toDegrees(bearing)));
	    Line trajectory = new Line();
	    trajectory.addPoint (pStart);
	    trajectory.addPoint (pEnd);
	    fn.addSpatial (new SpatialObject(trajectory, srs));
	    // draw the tracks for the walkers on the left
	    for (int i = 0; i < left; ++i) {
		double dist = (i + 1) * sep;
		// dx uses sin and dy uses cos, so the bearing is measured from the y axis. For example,
		// with bearing 0 (walking toward +y), leftP is -π/2, giving dx = -dist and dy = 0; with
		// sep 10, the left tracks lie 10 and 20 units toward -x.
		double dx = dist * Math.sin(leftP);
		double dy = dist * Math.cos(leftP);
		Point line_s = new Point (pStart.getX() + dx, pStart.getY() + dy);
		Point line_e = new Point (pEnd.getX() + dx, pEnd.getY() + dy);
		Line line = new Line();
		line.addPoint (line_s);
		line.addPoint (line_e);
		fn.addSpatial (new SpatialObject(line, srs));
	    }
	    // draw the tracks for the walkers on the right
	    for (int i = 0; i < right; ++i) {
		double dist = (i + 1) * sep;
		double dx = dist * Math.sin(rightP);
		double dy = dist * Math.cos(rightP);
		Point line_s = new Point (pStart.getX() + dx, pStart.getY() + dy);
		Point line_e = new Point (pEnd.getX() + dx, pEnd.getY() + dy);
		Line line = new Line();
		line.addPoint (line_s);
		line.addPoint (line_e);
		fn.addSpatial (new SpatialObject(line, srs));
	    }
	    // close the polygon for the grid unit
	    double dist;
	    double dx;
	    double dy;
	    // The boundary lies half a separation beyond the outermost track. For example, with left 2
	    // and sep 10, the tracks are at 10 and 20 and the wall at 25; with no walkers, the wall is
	    // at 5.
	    dist = (left+0.5) * sep;
	    dx = dist * Math.sin(leftP);
	    dy = dist * Math.cos(leftP);
	    Point leftStart = new Point (pStart.getX() + dx, pStart.getY() + dy);
	    Point leftEnd = new Point (pEnd.getX() + dx, pEnd.getY() + dy);
	    dist = (right+0.5) * sep;
	    dx = dist * Math.sin(rightP);
	    dy = dist * Math.cos(rightP);
	    Point rightStart = new Point (pStart.getX() + dx, pStart.getY() + dy);
	    Point rightEnd = new Point (pEnd.getX() + dx, pEnd.getY() + dy);
	    // The ring runs from the start, along the right side to the end, back along the left side,
	    // and repeats pStart to close it.
	    Line thisWall = new Line();
	    thisWall.addPoint (pStart);
	    thisWall.addPoint (rightStart);
	    thisWall.addPoint (rightEnd);
	    thisWall.addPoint (pEnd);
	    thisWall.addPoint (leftEnd);
	    thisWall.addPoint (leftStart);
	    thisWall.addPoint (pStart);
	    fn.addSpatial (new SpatialObject(thisWall, srs));
	    // store the note
	    NoteLoader.getLoader().storeNote (fn, true);
	    // update other components with the note
	    ContextService.getService().put (new ContextElement 
		("FieldNote.update", fn, true));
	}
	catch (Exception e) {
	    // Any failure in building, storing or publishing the note is logged and reported, and the
	    // method returns before the session is invalidated, so the start point stays available for
	    // another Save.
	    LogWriter.write ("SurveyGridServlet", "saveUnit failed "+e.toString());
	    fnsUtils.sendErrorPage ("SurveyGridServlet", "Unit not saved, see the server's log", out);
	    return;
	}
	// Invalidating drops the whole session, not only the start attribute; the next request creates
	// a new session, and a fresh New form for the same user and project is shown.
	session.invalidate(); // remove start of unit
	sendStartForm (request, response, out);
    }
}
