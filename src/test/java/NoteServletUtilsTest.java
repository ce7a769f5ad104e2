/*
 * Checks two NoteServletUtils guards: which project and user names pass, and that including a
 * template only reads files inside the templates folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.mobicomp.server.NoteServletUtils;

/** The rules that the servlets' checks and templates rest on. */
public class NoteServletUtilsTest {

    private final NoteServletUtils utils = new NoteServletUtils();

    @Test
    public void projectMustBeAPlainFolderName() {
        assertTrue(utils.validProject("dig 1"));
        // A name passes only if it stays one plain folder name: null, empty, parent references,
        // slashes and a leading dot all fail. Spaces inside a name, as in "dig 1", are allowed.
        for (String bad : new String[] {null, "", "..", "../notes", "a/b", ".hidden"}) {
            assertFalse(bad, utils.validProject(bad));
        }
        // A user name of only whitespace is rejected.
        assertFalse(utils.validUser(" "));
    }

    @Test
    public void onlyATemplateOfTheFolderIsIncluded() {
        String dir = "src/main/webapp/WEB-INF/templates";
        StringWriter out = new StringWriter();
        // A name that climbs out of the folder and back in must still write nothing, even though
        // it names a real template.
        utils.includeTemplate(dir, "../templates/Find", new PrintWriter(out, true));
        assertEquals("", out.toString());
        // The same writer is reused, so the field found here can only come from this second
        // include.
        utils.includeTemplate(dir, "Find", new PrintWriter(out, true));
        assertTrue(out.toString().contains("name=\"material\""));
    }
}
