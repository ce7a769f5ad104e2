/*
 * Drives the field note servlet through browser.get calls with name/value parameters, then checks
 * the returned HTML, the notes NoteLoader stores, and the context entries the servlet puts.
 * savedNote is the shared setup: it asks for a new-note form, reads the id and group from its
 * hidden fields, and saves the note with a material item, text and symbol 2. Each test works in a
 * project of its own, p1 to p7. The context service and note preferences are single shared
 * instances, so entries one test puts remain visible to later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mobicomp.context.ContextElement;
import org.mobicomp.context.ContextService;
import org.mobicomp.note.FieldNote;
import org.mobicomp.note.NoteLoader;
import org.mobicomp.note.NotePrefs;
import org.mobicomp.spatial.Point;
import org.mobicomp.spatial.Point3D;
import org.mobicomp.spatial.SRSFactory;
import org.mobicomp.spatial.SpatialObject;

/** The README's examples 1-7: field notes through FieldNoteServlet, served as web.xml maps it. */
public class FieldNoteServletTest {

    private static final String SERVLET = "FieldNoteServlet";

    private final WebApp browser = new WebApp();

    /** The value of the form's hidden field. */
    private static String hidden(String page, String name) {
        // Fails with the whole page as its message when the hidden field is absent, which shows
        // what the servlet actually sent.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    private static String idOf(String page) {
        return hidden(page, "id");
    }

    /** A note made and saved by ann through the edit form, with an item, text and a symbol. */
    private String savedNote(String project) throws Exception {
        String page = browser.get(SERVLET, "cmd", "new", "user", "ann", "project", project,
                                  "template", "none");
        String id = idOf(page);
        // The group is sent back exactly as the form gave it; later tests expect a note made
        // without a group to keep none.
        browser.get(SERVLET, "cmd", "Save", "user", "ann", "project", project, "id", id,
                    "group", hidden(page, "group"), "material", "flint",
                    "text", "a flint blade", "symbol", "2");
        return id;
    }

    @Test
    public void newNoteTakesTheGpsPointInTheGpsSrsUnlessFieldNoteSpatialIsSet() throws Exception {
        // A longitude/latitude point in EPSG:4326; the form is expected to show it in EPSG:27700
        // metres, within 100 of 530250 and 179650.
        WebApp.setLocation(-0.12463, 51.50073, "EPSG:4326");
        String page = browser.get(SERVLET, "cmd", "new", "user", "ann", "project", "p3",
                                  "group", "trench", "prefix", "T", "template", "none");
        // The prefix parameter starts the note's id.
        assertTrue(idOf(page).startsWith("T"));
        assertTrue(page.contains("<h3>p3: trench</h3>"));
        Matcher m = Pattern.compile("(\\d+) (\\d+) EPSG:27700").matcher(page);
        assertTrue(page, m.find());
        assertEquals(530250, Integer.parseInt(m.group(1)), 100);
        assertEquals(179650, Integer.parseInt(m.group(2)), 100);
        // the receiver's point in the context is left as it was
        Point3D gps = (Point3D)((SpatialObject)ContextService.getService()
                                .get("location.point").getObject()).getGeometry();
        // The conversion must not change the receiver's point: its x is still the longitude.
        assertEquals(-0.12463, gps.getX(), 1e-9);

        // A FieldNote.spatial entry in the context is expected to take the place of the GPS point
        // for the next new note; the entry stays in the shared context afterwards.
        ContextService.getService().put(new ContextElement("FieldNote.spatial",
            new SpatialObject(new Point(1234, 5678), SRSFactory.getSRS("EPSG:27700")), true));
        page = browser.get(SERVLET, "cmd", "new", "user", "ann", "project", "p3", "template", "none");
        assertTrue(page, page.contains("1234 5678 EPSG:27700"));
    }

    @Test
    public void newNoteWithoutTemplateOffersTheChoiceThenIncludesTheChosenTemplate()
        throws Exception {
        // Without a template the page offers a choice that lists Find; the New command with Find
        // then shows Find's material field and a Save button.
        String page = browser.get(SERVLET, "cmd", "new", "user", "ann", "project", "p4");
        assertTrue(page, page.contains("Choose Template") && page.contains("<option>Find"));
        page = browser.get(SERVLET, "cmd", "New", "user", "ann", "project", "p4",
                           "id", idOf(page), "template", "Find");
        assertTrue(page, page.contains("name=\"material\"") && page.contains("value=\"Save\""));
    }

    @Test
    public void saveStoresFieldsAsItemsAndPutsTheNoteIntoTheContext() throws Exception {
        String id = savedNote("p5");
        FieldNote note = NoteLoader.getLoader().getNote("p5", id);
        // The material is the first stored item, getText finds the text, and symbol 2 becomes the
        // type.
        assertEquals("flint", note.getDataItems().nextElement().getValue());
        assertEquals("a flint blade", note.getText());
        assertEquals(2, note.getType());
        assertNull("a note made without a group keeps none", note.getGroupName());
        assertFalse(note.isNew());
        assertEquals(id, ((FieldNote)ContextService.getService()
                          .get("FieldNote.update").getObject()).getId());

        // A second save sends an empty material, a new group and author eve. The empty item is
        // expected to go, leaving text first, and the group is taken. The author stays ann, who
        // also becomes editor.
        browser.get(SERVLET, "cmd", "save", "user", "ann", "project", "p5", "id", id,
                    "group", "finds", "author", "eve", "material", "", "text", "lost");
        note = NoteLoader.getLoader().getNote("p5", id);
        assertEquals("lost", note.getText());
        assertEquals("text", note.getDataItems().nextElement().getName());
        assertEquals("finds", note.getGroupName());
        assertEquals("ann", note.getAuthor());
        assertEquals("ann", note.getEditor());
    }

    @Test
    public void addStoresTheItemWithItsEditor() throws Exception {
        String id = savedNote("p6");
        // Add by bob appends colour as the third item, after material and text, and makes bob the
        // editor.
        String page = browser.get(SERVLET, "cmd", "Add", "user", "bob", "project", "p6",
                                  "id", id, "name", "colour", "value", "grey");
        assertTrue(page, page.contains("name=\"colour\" value=\"grey\""));
        FieldNote note = NoteLoader.getLoader().getNote("p6", id);
        assertEquals("bob", note.getEditor());
        assertEquals("grey", Collections.list(note.getDataItems()).get(2).getValue());
        assertEquals(id, ((FieldNote)ContextService.getService()
                          .get("FieldNote.update").getObject()).getId());

        // a note that cannot be stored is not shown as saved
        File file = new File(new File(NotePrefs.getPrefs().noteDir, "p6"), id + ".note");
        // Turning the note file into a folder makes both loading and storing that note fail from
        // now on.
        assertTrue(file.delete() && file.mkdir());
        page = browser.get(SERVLET, "cmd", "add", "user", "bob", "project", "p6",
                           "id", id, "name", "size", "value", "big");
        // Neither add nor save may show the new value once the note cannot be stored.
        assertTrue(page, page.contains("not found") && !page.contains("big"));
        page = browser.get(SERVLET, "cmd", "save", "user", "bob", "project", "p6",
                           "id", id, "text", "unsaved");
        assertTrue(page, page.contains("not found") && !page.contains("unsaved"));
    }

    @Test
    public void openingANoteEditsItForAValidUserOnly() throws Exception {
        String id = savedNote("p2");
        // A fresh browser with a non-empty user gets the edit form filled with the stored values;
        // an empty user gets a page with no form.
        String page = new WebApp().get(SERVLET, "project", "p2", "id", id, "user", "cat");
        assertTrue(page, page.contains("value=\"flint\"") && page.contains("value=\"Save\""));
        page = new WebApp().get(SERVLET, "project", "p2", "id", id, "user", "");
        assertFalse(page, page.contains("<form"));
    }

    @Test
    public void viewShowsTheNoteReadOnly() throws Exception {
        String id = savedNote("p1");
        // Without a user the note is read-only, and type 2 shows as Feature, the third symbol
        // name.
        String page = new WebApp().get(SERVLET, "project", "p1", "id", id);
        assertFalse(page, page.contains("<form"));
        for (String shown : new String[] {"<td>flint</td>", "<p>a flint blade</p>", "<td>" + id,
                                          "<td>ann</td>", "<td>Feature</td>"}) {
            assertTrue(page, page.contains(shown));
        }
    }

    @Test
    public void errorPages() throws Exception {
        // Each missing or unknown parameter gets an error message of its own.
        assertTrue(browser.get(SERVLET, "id", "x").contains("No FieldNote project name specified"));
        assertTrue(browser.get(SERVLET, "project", "p7")
                   .contains("No FieldNote identifier specified"));
        assertTrue(browser.get(SERVLET, "project", "p7", "id", "none")
                   .contains("FieldNote none not found in project p7"));

        String id = savedNote("p7");
        FieldNote note = NoteLoader.getLoader().getNote("p7", id);
        // status has no setter, so reflection sets it to 2 (deleted), and the stored note is then
        // expected to show as not found.
        Field status = FieldNote.class.getDeclaredField("status");
        status.setAccessible(true);
        status.setInt(note, 2);
        NoteLoader.getLoader().storeNote(note, true);
        assertTrue(new WebApp().get(SERVLET, "project", "p7", "id", id).contains("not found"));
    }
}
