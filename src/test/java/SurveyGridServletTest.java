/*
 * Drives SurveyGridServlet over HTTP through WebApp and checks its New, Start and Save commands
 * and the tracker alert at unit size. JUnit makes a new instance for each test, so each test gets
 * its own browser, and the session set up by Start carries into Save. Positions are put into the
 * context with WebApp.setLocation before and after a unit. The results are read back from the
 * saved preferences file, the note that NoteLoader returns, and the alerts written to standard
 * error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.mobicomp.context.ContextService;
import org.mobicomp.map.FieldMapPrefs;
import org.mobicomp.note.DataItem;
import org.mobicomp.note.FieldNote;
import org.mobicomp.note.NoteLoader;
import org.mobicomp.note.NotePrefs;
import org.mobicomp.spatial.Line;
import org.mobicomp.spatial.Point;
import org.mobicomp.spatial.SpatialObject;

/** The README's examples 8-11: survey grid units through SurveyGridServlet, served as web.xml maps it. */
public class SurveyGridServletTest {

    private static final String SERVLET = "SurveyGridServlet";

    private final WebApp browser = new WebApp();

    /**
     * Starts a unit through the shared browser with two walkers on the left, one on the right and
     * 10 m between them. Only the size and the template vary between calls.
     */
    private String start(String size, String template) throws Exception {
        return browser.get(SERVLET, "cmd", "Start", "user", "ann", "project", "grid",
                           "template", template, "size", size, "left", "2", "right", "1",
                           "sep", "10");
    }

    @Test
    public void newUnitFormOffersTemplatesWalkersAndDefaults() throws Exception {
        String page = browser.get(SERVLET, "cmd", "New", "user", "ann", "project", "grid");
        assertTrue(page, page.contains("<option>Find"));
        assertTrue(page, page.contains("name=\"size\" value=\"50\""));
        assertTrue(page, page.contains("name=\"sep\" value=\"5\""));
        // The walker count defaults to 0 and the list runs up to 9.
        assertTrue(page, page.contains("<option selected>0") && page.contains("<option>9"));
    }

    @Test
    public void startTakesAndSavesTheNextUnitNumber() throws Exception {
        WebApp.setLocation(5000, 5000, "EPSG:27700");
        // The number is read before Start, because Start uses it and then saves the next one.
        int unit = FieldMapPrefs.getPrefs().nextUnitNumber;
        String page = start("50", "Find");
        assertTrue(page, page.contains("Unit: " + unit + "</h2>"));
        assertTrue(page, page.contains("name=\"material\""));
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(
                 new File(NotePrefs.dataDir, "fieldmap.properties"))) {
            saved.load(in);
        }
        assertEquals(Integer.toString(unit + 1), saved.getProperty("nextUnitNumber"));
        // With template "none" the form falls back to a free-text area.
        assertTrue(start("50", "none").contains("<textarea name=\"text\""));
        // A size that is not a number is refused, and no unit number is shown.
        page = start("fifty", "none");
        assertTrue(page, page.contains("Unit not started") && !page.contains("Unit:"));
    }

    private static void assertPoint(double x, double y, Point p) {
        assertEquals(x, p.getX(), 1e-6);
        assertEquals(y, p.getY(), 1e-6);
    }

    /**
     * The expected coordinates are flat x, y pairs, so the line must have half as many points as
     * there are values.
     */
    private static void assertLine(Line line, double... xy) {
        assertEquals(xy.length / 2, line.numPoints());
        for (int i = 0; i < xy.length; i += 2) {
            assertPoint(xy[i], xy[i + 1], line.getPoint(i / 2));
        }
    }

    @Test
    public void saveStoresTheUnitWithItsWalkersAndPolygon() throws Exception {
        WebApp.setLocation(1000, 2000, "EPSG:27700");
        start("50", "none");
        WebApp.setLocation(970, 2040, "EPSG:27700"); // 50 m north-west: 3-4-5
        String page = browser.get(SERVLET, "cmd", "Save", "user", "ann", "project", "grid",
                                  "unit", "7", "template", "none", "left", "2", "right", "1",
                                  "sep", "10", "text", "stony");
        assertTrue(page, page.contains("New Unit"));

        // The context element FieldNote.update holds the note just written. Reloading it by id
        // checks what was actually stored.
        FieldNote note = (FieldNote)ContextService.getService().get("FieldNote.update").getObject();
        note = NoteLoader.getLoader().getNote("grid", note.getId());
        assertEquals("SurveyGrid", note.getGroupName());
        assertEquals("stony", note.getText());
        List<DataItem> items = Collections.list(note.getDataItems());
        DataItem bearing = items.get(items.size() - 1);
        assertEquals("bearing", bearing.getName());
        // The walk goes from (1000, 2000) to (970, 2040), so dx is -30 and dy is 40. Measured
        // clockwise from north, atan2(-30, 40) is -36.87°, which is 323.13°.
        assertEquals(323.1301, Double.parseDouble((String)bearing.getValue()), 1e-4);
        // The item before the bearing holds 50.0, which here equals both the unit size and the
        // distance walked.
        assertEquals("50.0", items.get(items.size() - 2).getValue());

        List<SpatialObject> lines = Collections.list(note.getSpatialCoverage());
        assertEquals(5, lines.size());
        assertEquals("EPSG:27700", lines.get(0).getSRSName());
        assertLine((Line)lines.get(0).getGeometry(), 1000, 2000, 970, 2040);
        // left walkers at 10 and 20 m, the right one at 10 m: left of north-west is south-west
        assertLine((Line)lines.get(1).getGeometry(), 992, 1994, 962, 2034);
        // The unit direction is (-0.6, 0.8), and left of it is (-0.8, -0.6). So 20 m left shifts
        // both ends by (-16, -12).
        assertLine((Line)lines.get(2).getGeometry(), 984, 1988, 954, 2028);
        assertLine((Line)lines.get(3).getGeometry(), 1008, 2006, 978, 2046);
        // the polygon lies half a separation beyond the outer walkers: 25 m left, 15 m right
        assertLine((Line)lines.get(4).getGeometry(), 1000, 2000, 1012, 2009, 982, 2049,
                   970, 2040, 950, 2025, 980, 1985, 1000, 2000);

        // A fresh WebApp reads the stored note through FieldNoteServlet, with no session of its
        // own.
        page = new WebApp().get("FieldNoteServlet", "project", "grid", "id", note.getId());
        assertTrue(page, page.contains("Line EPSG:27700\n1000 2000<br/>\n970 2040<br/>"));
        // a unit that was not started is not saved
        page = new WebApp().get(SERVLET, "cmd", "Save", "user", "ann", "project", "grid");
        assertTrue(page, page.contains("Unit not saved"));
    }

    @Test
    public void trackerAnnouncesOnceWhenTheUnitSizeIsReached() throws Exception {
        // The tracker reports on standard error, so that stream is captured here and restored in
        // the finally block for the tests that follow.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        String alert = "start of unit at or beyond 7";
        try {
            WebApp.setLocation(0, 0, "EPSG:27700");
            start("7", "none");
            WebApp.setLocation(0, 6.9, "EPSG:27700");
            // At 6.9 m, just short of the 7 m size, the wait gives the tracker time to raise a
            // wrong alert.
            Thread.sleep(1500);
            assertFalse(log.toString().contains(alert));
            WebApp.setLocation(0, 7, "EPSG:27700");
            // Polls for up to 30 × 100 ms, stopping as soon as the alert appears.
            for (int i = 0; i < 30 && !log.toString().contains(alert); i++) {
                Thread.sleep(100);
            }
            // Moving on to 20 m and waiting again checks that going further does not repeat the
            // alert.
            WebApp.setLocation(0, 20, "EPSG:27700");
            Thread.sleep(1500);
        } finally {
            System.setErr(err);
        }
        // Split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of times the alert appears.
        assertEquals(1, log.toString().split(alert, -1).length - 1);
    }
}
