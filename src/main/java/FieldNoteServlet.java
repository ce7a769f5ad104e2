/*
 * Serves the field-note web page: every GET or POST goes through doPost, which reads the cmd,
 * user, project, id and related parameters and picks an action that loads, creates, templates,
 * saves or extends a FieldNote before sendForm renders it as HTML. Notes come from the shared
 * NoteLoader, and the latest one is kept in the HTTP session under "currentNote" so getNote can
 * reuse it. The session is held in an instance field set at the top of doPost and read by the
 * helpers, which is why doPost is synchronized and the helpers run only inside it. Rendering
 * writes either an editable form, whose submit buttons post back with cmd values Save, Add or New,
 * or a read-only table.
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
import org.mobicomp.gps.GPSObservation;
import org.mobicomp.io.LogWriter;
import org.mobicomp.note.DataItem;
import org.mobicomp.note.FieldNote;
import org.mobicomp.note.NoteConst;
import org.mobicomp.note.NoteLoader;
import org.mobicomp.note.NotePrefs;
import org.mobicomp.server.NoteServletUtils;
import org.mobicomp.spatial.Geometry;
import org.mobicomp.spatial.Line;
import org.mobicomp.spatial.Point;
import org.mobicomp.spatial.Point3D;
import org.mobicomp.spatial.SRSFactory;
import org.mobicomp.spatial.SpatialConverter;
import org.mobicomp.spatial.SpatialObject;
import org.mobicomp.spatial.SpatialReferenceSystem;
import org.mobicomp.temporal.TemporalObject;
import org.mobicomp.tracker.gps.GPSPrefs;

public class FieldNoteServlet extends HttpServlet {

    /**
     * Both settings are static, so a value taken from init parameters is seen by every instance in
     * the same class loader; servletURL becomes the action of every rendered form.
     */
    public static String servletURL = "http://localhost:9090/servlet/FieldNoteServlet";
    /**
     * Passed to NoteServletUtils both to list template names for the chooser and to include a
     * chosen template into a new note's form.
     */
    public static String templateDir = "/MobiComp/FieldNote/templates";

    private NoteLoader noteLoader;
    private NotePrefs fnPrefs;
    private NoteServletUtils fnsUtils;

    /**
     * Reassigned at the start of each doPost and set to null when an anonymous request invalidates
     * it; getNote checks for null, while createNote, addDataItem and updateNote use it directly,
     * which holds because they run only on paths where user is non-null.
     */
    private HttpSession session = null;

    /**
     * An init parameter replaces a default only when it is present and non-empty, so an empty
     * value keeps the built-in setting.
     */
    public void init() throws ServletException {

        String param = getInitParameter("servletURL");
        if (param != null && param.length() > 0) {
          servletURL = param;
        }
        param = getInitParameter("templateDir");
        if (param != null && param.length() > 0) {
          templateDir = param;
        }

        fnPrefs = NotePrefs.getPrefs();

        fnsUtils = new NoteServletUtils();
    }

    /**
     * GET requests take the same path, so a plain link with query parameters such as cmd, project
     * and id behaves like a posted form.
     */
    public void doGet (HttpServletRequest request,
                       HttpServletResponse response)
        throws ServletException, IOException {
        doPost(request,  response);
    }

    public synchronized void doPost(HttpServletRequest request,
                       HttpServletResponse response)
        throws ServletException, IOException {

        // getSession(true) creates a session if none exists, so the helpers find one unless an
        // anonymous view has just invalidated it.
        session = request.getSession(true);

        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();

        // Lowercasing lets the submit button labels Save, Add and New, which arrive as the cmd
        // value, match the literals "save", "add" and "new" below.
        String cmd = request.getParameter("cmd");
        if (cmd != null) {
          cmd = cmd.toLowerCase();
        }

        String user = request.getParameter("user");
        String idPrefix = request.getParameter("prefix");
        String filename = request.getParameter("id");
        String projectName = request.getParameter("project");
        String groupName = request.getParameter("group");
        String template = request.getParameter("template");

        String name = request.getParameter("name");
        String value = request.getParameter("value");

        FieldNote fieldNote = null;
        // The loader is fetched on each request and kept in a field so getNote, addDataItem and
        // updateNote can reach it.
        noteLoader = NoteLoader.getLoader();

        // A missing project ends with an error page; with a user the cmd chooses add, save, new or
        // view; without a user only a view of a named note is possible. For example cmd=Add with
        // both name and value goes to addDataItem, while cmd=Add missing either one falls through
        // to a plain view.
        if (projectName != null) {

          if (user != null) {

            if ("add".equals(cmd) && name != null && value != null) {
              // Add a new data item
              fieldNote = addDataItem(user, projectName, filename,
                                      name, value);

            } else if ("save".equals(cmd) && filename != null) {
              // Save updates to FieldNote
              fieldNote = updateNote(request, user, projectName, filename);

            } else if ("new".equals(cmd)) {
              // Create a new FieldNote
              if (filename == null) {
                // No id yet means a brand-new note; with an id, a New submission comes from the
                // template chooser of a note already created, so only its template is set.
                fieldNote = createNote(user, projectName, groupName,
                                       idPrefix, template);
              } else {
                fieldNote = setTemplate(projectName, filename, template);
              }

            } else {
              // Show the requested note, dropping any cached one
              session.removeValue("currentNote");
              // Because the cached note was just removed, getNote's session check finds nothing
              // and the note is read from the loader.
              fieldNote = getNote(projectName, filename);
            }
          } else {
            if (filename != null) {
              // The field is nulled as well, so getNote skips the cache and nothing later in this
              // request reads the discarded session.
              session.invalidate();
              session = null;
              fieldNote = getNote(projectName, filename);
            } else {
              // Like to indicate what was needed with this request
              fnsUtils.sendErrorPage("FieldNoteServlet",
                 "No FieldNote identifier specified", writer);
              return;
            }
          }
        } else {
          // Like to indicate what was needed with this request
          fnsUtils.sendErrorPage("FieldNoteServlet",
             "No FieldNote project name specified", writer);
          return;
        }

        // The helpers return null both on failure and when the note is missing, so these cases
        // share one error page; for example id=n1 in project p prints "FieldNote n1 not found in
        // project p".
        if (fieldNote == null) {
          fnsUtils.sendErrorPage("FieldNoteServlet",
             "FieldNote " + filename + " not found in project " +
             projectName, writer);
        } else {
          sendForm(response, user, fieldNote);
        }

        writer.close();
    }

    /**
     * Returns null when either key is null, when nothing matches, or when the note's status is 2.
     * The session copy is used only if both its project and id equal the requested ones, so a
     * cached note with the same id from another project is not returned.
     */
    private FieldNote getNote(String projectName,
                              String filename) {
        FieldNote fieldNote = null;

        if (projectName != null && filename != null) {

          if (session != null) {
            // reuse the cached note if it is the requested one
            FieldNote note = (FieldNote)session.getValue("currentNote");
            if (note != null &&
                projectName.equals(note.getProjectName()) &&
                filename.equals(note.getId())) {
              fieldNote = note;
            }
          }

          if (fieldNote == null) {
            fieldNote = noteLoader.getNote(projectName, filename);
          }

          if (fieldNote != null) {
            if (fieldNote.getStatus() == 2) {
              // Deleted note
              fieldNote = null;
            }
          }
        }
        return fieldNote;
    }

    /**
     * Builds a note only for a user and project that NoteServletUtils accepts, otherwise returns
     * null; the note is stamped, tagged with project, group and author, given a location if the
     * context service holds one, and cached in the session. This method does not store it; storing
     * happens in updateNote.
     */
    private FieldNote createNote(String user,
                                 String projectName, String groupName,
                                 String idPrefix, String template) {
        FieldNote fieldNote = null;

        try {

          if (fnsUtils.validUser(user) &&
              fnsUtils.validProject(projectName)) {

            fieldNote = new FieldNote(idPrefix);

            fieldNote.setNew(true);
            fieldNote.setTimestamp();
            fieldNote.setProjectName(projectName);
            fieldNote.setGroupName(groupName);
            fieldNote.setAuthor(user);
            if (template != null) {
              fieldNote.setTemplateName(template);
            }

            // An explicit FieldNote.spatial element is used as it is; only when it is absent is
            // location.point read and converted.
            ContextService cs = ContextService.getService();

            ContextElement ce = cs.get("FieldNote.spatial");

            if (ce != null) {
              // use the location set for FieldNotes
              fieldNote.addSpatial((SpatialObject)ce.getObject());

            } else {

              ce = cs.get("location.point");
              if (ce != null) {
                // need DEFAULT GPS srsName
                SpatialObject so = (SpatialObject)ce.getObject();

                // getPrefs is called before the static srsName field is read, so the field is read
                // only after the preferences object has been obtained.
                GPSPrefs.getPrefs();
                String srsName = GPSPrefs.srsName;
                SpatialReferenceSystem srs =
                    SRSFactory.getSRS(srsName);
                SpatialReferenceSystem objsrs = so.getSRS();

                Geometry geom = so.getGeometry();
                // Only point geometries are converted; any other geometry, or none, leaves the
                // note without spatial coverage.
                if (geom != null && geom instanceof Point) {
                  // transform a copy: the context keeps the receiver's point
                  Point3D pnt = new Point3D((Point3D)geom);
                  // The transform runs only when the point's SRS differs from the GPS preference,
                  // and the result is always labelled with the preferred SRS.
                  if (!srs.equals(objsrs)) {
                    srs.transform(pnt, objsrs);
                  }
                  fieldNote.addSpatial(new SpatialObject(pnt, srs));
                }
              }
            }
            // Caching the unsaved note lets the following New or Save request find it through
            // getNote's session check, since this method does not store it.
            session.putValue("currentNote", fieldNote);
          }
        } catch (Exception e) {
          LogWriter.write("FieldNoteServlet", "createNote failed " +
                          e.toString());
        }

        return fieldNote;
    }

    /**
     * Sets the template only once: a note that already has one, including "none", keeps it, and a
     * null template changes nothing. No user or project check is made and nothing is stored; the
     * change is made on the object getNote returned, which is the session copy when one matched.
     */
    private FieldNote setTemplate(String projectName,
                                  String filename,
                                  String template) {
        FieldNote fieldNote = getNote(projectName, filename);

        if (fieldNote != null && fieldNote.getTemplateName() == null) {
          if (template != null) {
            fieldNote.setTemplateName(template);
          }
        }
        return fieldNote;
    }

    /**
     * Adds one name and value to a note, records the user through setUpdate, stores it, refreshes
     * the session copy and publishes it to the context service as FieldNote.update. Any exception
     * in these steps, including one from a lookup that found no note, is logged and makes the
     * result null, so doPost shows the not-found page.
     */
    private FieldNote addDataItem(String user,
                                  String projectName,String filename,
                                  String name, String value) {
        FieldNote fieldNote = null;

        if (fnsUtils.validUser(user) &&
            fnsUtils.validProject(projectName)) {

          try {

            fieldNote = getNote(projectName, filename);

            fieldNote.addDataItem(name, value);
            fieldNote.setUpdate(user);
            noteLoader.storeNote(fieldNote, true); // server based
            session.putValue("currentNote", fieldNote);

            // add to server-side context
            ContextService cs = ContextService.getService();
            // Put after storeNote, so the element is published only when storing returned without
            // throwing.
            cs.put(new ContextElement("FieldNote.update",
                                       fieldNote, true));

          } catch (Exception e) {
            LogWriter.write("FieldNoteServlet", "addDataItem failed " +
                            e.toString());
            fieldNote = null;
          }
        }
        return fieldNote;
    }

    /**
     * Applies a Save form: each request parameter is visited once, with group, author and symbol
     * handled specially and the rest treated as data items. group and author are filled only while
     * the note has none, so existing values are not overwritten from the form.
     */
    private FieldNote updateNote(HttpServletRequest request,
                                 String user,
                                 String projectName,
                                 String filename) {

        // Ready to add data items to this FieldNote
        FieldNote fieldNote = null;

        if (fnsUtils.validUser(user) &&
            fnsUtils.validProject(projectName)) {

          try {
            fieldNote = getNote(projectName, filename);

            Enumeration params = request.getParameterNames();
            while (params.hasMoreElements()) {
              String pName = (String)params.nextElement();

              if ("group".equals(pName)) {
                String pValue = request.getParameter("group");
                if ((pValue != null) && (pValue.length() > 0) &&
                    (fieldNote.getGroupName() == null)) {
                  fieldNote.setGroupName(pValue);
                }
                continue;
              }
              if ("author".equals(pName)) {
                if (fieldNote.getAuthor() == null) {
                  String pValue = request.getParameter("author");
                  if (pValue != null && pValue.length() > 0) {
                    fieldNote.setAuthor(pValue);
                  }
                }
                continue;
              }
              // The value is an option index from the select written by sendFormRW.
              if ("symbol".equals(pName)) {
                try {
                  int typeIndex = Integer.parseInt(
                    request.getParameter(pName));
                  fieldNote.setType(typeIndex);
                } catch (NumberFormatException e) {
                  // ignore, symbol is left unchanged
                }
                continue;
              }
              // Control parameters are skipped; every other one, including the textarea named
              // text, becomes a data item. An empty value removes the item, so clearing a field
              // deletes it: text submitted empty calls removeDataItem("text").
              if (!("user".equals(pName) ||
                    "cmd".equals(pName) ||
                    "id".equals(pName) ||
                    "project".equals(pName))) {
                String pValue = request.getParameter(pName);
                if (pValue != null && pValue.length() != 0) {
                  fieldNote.setDataItem(pName, pValue);
                } else {
                  fieldNote.removeDataItem(pName);
                }
              }
            }
            // The first save of a new note only clears the flag; later saves record the user
            // through setUpdate.
            if (fieldNote.isNew()) {
              fieldNote.setNew(false);
            } else {
              fieldNote.setUpdate(user);
            }

            noteLoader.storeNote(fieldNote, true); // server based
            session.putValue("currentNote", fieldNote);

            // add to server-side context
            ContextService cs = ContextService.getService();
            cs.put(new ContextElement("FieldNote.update",
                                       fieldNote, true));

          } catch (Exception e) {
            LogWriter.write("FieldNoteServlet", "updateNote failed " +
                            e.toString());
            fieldNote = null;
          }
        }
        return fieldNote;
    }

    /**
     * Writes the header, the project and group heading, the body and the footer. status is forced
     * to 1 when the user or project is not accepted, so only an accepted user on an accepted
     * project whose note has status 0 gets the editable form. Exceptions are logged and the page
     * stops where it got to.
     */
    private void sendForm(HttpServletResponse response,
                          String user,
                          FieldNote fieldNote) {

        try {

          PrintWriter writer = response.getWriter();

          int status = fieldNote.getStatus();
          String id = fieldNote.getId();
          String projectName = fieldNote.getProjectName();
          String groupName = fieldNote.getGroupName();
          if (!fnsUtils.validUser(user) ||
              !fnsUtils.validProject(projectName)) {
            // read-only
            status = 1;
          }

          String heading = "FieldNote: "+id;
          // New notes get a light red header and saved ones a light yellow one, so the colour
          // shows whether the first save has happened.
          if (fieldNote.isNew()) {
            fnsUtils.sendPageHeader(heading, "#ff8080", writer);
          } else {
            fnsUtils.sendPageHeader(heading, "#ffff80",
                                    writer);
          }
          writer.print("<h3>"+escapeHtml(projectName));
          if (groupName != null) {
            writer.print(": "+escapeHtml(groupName));
          }
          writer.println("</h3>");

          // status 0 is writable
          if (status == 0) {
            // encodeURL adds the session id to the form action when the container needs it, so the
            // session follows the posts.
            sendFormRW(response.encodeURL(servletURL),
                       user, fieldNote, writer);
          } else {
            sendFormRO(fieldNote, writer);
          }
          fnsUtils.sendPageFooter("FieldNoteServlet", writer);
        } catch (Exception e) {
          LogWriter.write("FieldNoteServlet", "sendForm failed " +
                          e.toString());
        }
    }

    /**
     * Data items other than text become rows, text follows as a paragraph, then coverages, id,
     * author, date, editor and update time, and the symbol name. A photo item is shown as an image
     * built from its value, so value p1 gives /images/p1.gif.
     */
    private void sendFormRO(FieldNote fieldNote,
                            PrintWriter writer) throws Exception {

        writer.println("<table width=\"100%\" " +
                       "border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");

        Enumeration items = fieldNote.getDataItems();
        while (items.hasMoreElements()) {
          DataItem item = (DataItem)items.nextElement();
          if (item != null) {
            String name = item.getName();
            // text is handled specially below
            if (!"text".equalsIgnoreCase(name)) {
              String value = (String)item.getValue();
              if (name != null && value != null) {
                writer.println("<tr><td><b>"+escapeHtml(name)+":</b></td>");
                if ("photo".equals(name)) {
                  writer.println("<td><img src=\"/images/"+
                                 escapeHtml(value)+".gif\" alt=\""+
                                 escapeHtml(value)+"\"></td></tr>");
                } else {
                  writer.println("<td>"+escapeHtml(value)+"</td></tr>");
                }
              }
            }
          }
        }
        writer.println("</table>");

        String value = fieldNote.getText();
        if (value != null) {
          writer.println("<p>"+escapeHtml(value)+"</p>");
        }

        writer.println("<table width=\"100%\" " +
                       "border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        sendCoverages(fieldNote, writer);

        writer.println("<tr><td><b>ID:</b></td>"+
                       "<td>"+escapeHtml(fieldNote.getId())+"</td></tr>");

        value = fieldNote.getAuthor();
        if (value != null) {
          writer.print("<tr><td><b>Author:</b></td>");
          writer.println("<td>"+escapeHtml(value)+"</td></tr>");
        }
        writer.println("<tr><td><b>Date:</b></td>"+
                       "<td>"+fieldNote.getFormattedTimestamp()+"</td></tr>");

        value = fieldNote.getEditor();
        if (value != null) {
          writer.println("<tr><td><b>Editor:</b></td>"+
                         "<td>"+escapeHtml(value)+"</td></tr>");

          writer.println("<tr><td><b>UpDate:</b></td>"+
                         "<td>"+
                         fieldNote.getFormattedUpdateTimestamp()+"</td></tr>");
        }
        // getType indexes NOTE_SYMBOLS, the same array whose indices sendFormRW offers as select
        // values.
        writer.println("<tr><td><b>Symbol:</b></td>" +
                       "<td>"+NoteConst.NOTE_SYMBOLS[fieldNote.getType()] +
                       "</td></tr>");

        writer.println("</table>");
    }

    /**
     * Both forms post to servletURL with hidden project, group, id and user fields, so each
     * submission returns to the same note through doPost. A new note without a template gets only
     * a template chooser; otherwise data items become text inputs, followed by the text area,
     * symbol select, coverages and metadata, a Save button and, once the note is no longer new, a
     * second form for adding an item.
     */
    private void sendFormRW(String servletURL,
                            String user,
                            FieldNote fieldNote,
                            PrintWriter writer) throws Exception {

        String filename = fieldNote.getId();
        String projectName = fieldNote.getProjectName();
        String groupName = fieldNote.getGroupName();

        writer.println("<form method=\"post\" action=\""+servletURL+"\">");
        writer.println("<input type=\"hidden\" name=\"project\" " +
                       "value=\""+escapeHtml(projectName)+"\" />");
        // A null group is written as an empty value, which updateNote ignores because it accepts
        // only a non-empty group.
        writer.println("<input type=\"hidden\" name=\"group\" " +
                       "value=\""+escapeHtml(groupName)+"\" />");
        writer.println("<input type=\"hidden\" name=\"id\" " +
                       "value=\""+escapeHtml(filename)+"\" />");
        writer.println("<input type=\"hidden\" name=\"user\" " +
                       "value=\""+escapeHtml(user)+"\" />");

        String value;
        String templateName = fieldNote.getTemplateName();
        // The chooser is shown only while the note is new and has no template; choosing "none"
        // still sets a template name, so the next page skips the chooser without including a
        // template.
        if (!fieldNote.isNew() || templateName != null) {
          if (templateName != null && !"none".equals(templateName)) {
            writer.println("<p><b>Template: </b>"+
                           escapeHtml(templateName)+"</p>");
            if (fieldNote.isNew()) {
              // Included inside the open form only while the note is new, so its output is part of
              // the first Save post.
              fnsUtils.includeTemplate(templateDir,
                                       templateName, writer);
            }
          }
          writer.println("<table width=\"100%\" " +
                         "border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
          Enumeration items = fieldNote.getDataItems();
          while (items.hasMoreElements()) {
            DataItem item = (DataItem)items.nextElement();
            if (item != null) {
              String name = item.getName();
              // text is handled specially below
              if (!"text".equalsIgnoreCase(name)) {
                value = (String)item.getValue();
                if (name != null && value != null) {
                  writer.println("<tr><td><b>"+escapeHtml(name)+":</b></td>");
                  if ("photo".equals(name)) {
                    writer.println("<td><img src=\"/images/"+
                                   escapeHtml(value)+".gif\" alt=\""+
                                   escapeHtml(value)+"\"></td></tr>");
                  } else {
                    writer.println("<td><input type=\"text\" name=\""+
                                   escapeHtml(name)+"\" value=\""+
                                   escapeHtml(value)+
                                   "\" size=\"14\" /></td></tr>");
                  }
                }
              }
            }
          }
          writer.println("</table>");

          value = fieldNote.getText();
          writer.println("<textarea name=\"text\" " +
                         "wrap=\"virtual\" rows=\"6\" cols=\"28\">");
          if (value != null) {
            writer.println(escapeHtml(value));
          }
          writer.println("</textarea>");

          writer.println("<table width=\"100%\" " +
                         "border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");

          writer.println("<tr><td><b>Symbol:</b></td>");
          writer.println("<td><select name=\"symbol\" size=\"1\">");
          String[] symbols = NoteConst.NOTE_SYMBOLS;
          int count = symbols.length;
          int current = fieldNote.getType();
          // Each option's value is its array index, so the submitted symbol parses back to the
          // index passed to setType; the option equal to the note's current type is preselected.
          for (int ii = 0; ii < count; ii++) {
            if (ii == current) {
              writer.println("<option selected " +
                             "value=\""+ii+"\">"+symbols[ii]);
            } else {
              writer.println("<option value=\""+ii+"\">"+symbols[ii]);
            }
          }
          writer.println("</select></td></tr>");
          sendCoverages(fieldNote, writer);

          writer.println("<tr><td><b>ID:</b></td>"+
                         "<td>"+escapeHtml(filename)+"</td></tr>");

          value = fieldNote.getAuthor();
          // The author can be typed only while the note has none, matching updateNote, which
          // ignores author once it is set.
          writer.println("<tr><td><b>Author:</b></td>");
          if (value == null) {
            writer.println("<td><input type=\"text\" " +
                           "name=\"author\" value=\"\" size=\"16\" /></td></tr>");
          } else {
            writer.println("<td>"+escapeHtml(value)+"</td></tr>");
          }
          writer.println("<tr><td><b>Date:</b></td>"+
                         "<td>"+fieldNote.getFormattedTimestamp()+
                         "</td></tr>");

          value = fieldNote.getEditor();
          if (value != null) {
            writer.println("<tr><td><b>Editor:</b></td>"+
                           "<td>"+escapeHtml(value)+"</td></tr>");

            writer.println("<tr><td><b>UpDate:</b></td>"+
                           "<td>"+
                           fieldNote.getFormattedUpdateTimestamp()+
                           "</td></tr>");
          }
          writer.println("</table>");

          writer.println("<center><input type=\"submit\" name=\"cmd\" " +
                         "value=\"Save\" /></center>");

          writer.println("</form>");

          // Shown only after the first save has cleared the new flag; it posts name and value with
          // cmd Add, which doPost sends to addDataItem.
          if (!fieldNote.isNew()) {
            writer.println("<hr>");
            // allow to add a new field to this form
            writer.println("<form method=\"post\" action=\""+servletURL+"\">");
            writer.println("<input type=\"hidden\" name=\"project\" " +
                           "value=\""+escapeHtml(projectName)+"\" />");
            writer.println("<input type=\"hidden\" name=\"group\" " +
                           "value=\""+escapeHtml(groupName)+"\" />");
            writer.println("<input type=\"hidden\" name=\"id\" " +
                           "value=\""+escapeHtml(filename)+"\" />");
            writer.println("<input type=\"hidden\" name=\"user\" " +
                           "value=\""+escapeHtml(user)+"\" />");

            writer.println("<h3>Add a new data item:</h3>");
            writer.println("<p>");

            writer.println("<table width=\"100%\" " +
                           "border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");

            writer.println("<tr><td><b>Name:</b></td>"+
                           "<td><input type=\"text\" name=\"name\" "+
                           "value=\"\" size=\"16\" /></td></tr>");
            writer.println("<tr><td><b>Value:</b></td>"+
                           "<td><input type=\"text\" name=\"value\" "+
                           "value=\"\" size=\"16\" /></td></tr>");
            writer.println("</table>");

            writer.println("<center><input type=\"submit\" name=\"cmd\" " +
                           "value=\"Add\" /></center>");

            writer.println("</form>");
          }
        } else {
          // Choose from a template
          writer.println("<h4>Choose Template</h4>");

          // Written inside the form opened above, so the New button posts the note's id with the
          // template and doPost routes to setTemplate rather than createNote; for example
          // template=none, cmd=New and id=n1 set the template name to none.
          writer.println("<select name=\"template\" size=\"1\">");
          writer.println("<option>none");

          String template;
          Enumeration templates =
              fnsUtils.getTemplateNames(templateDir);
          if (templates != null) {
            while (templates.hasMoreElements()) {
              template = (String)templates.nextElement();
              writer.println("<option>"+escapeHtml(template));
            }
          }
          writer.println("</select>");

          writer.println("<center><input type=\"submit\" name=\"cmd\" " +
                         "value=\"New\" /></center>");
          writer.println("</form>");
        }
    }

    /**
     * Escapes the five characters that matter in HTML text and quoted attributes, and maps null to
     * an empty string so optional fields print nothing; for example a<"b" becomes
     * a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
          return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
          }
        }
        return sb.toString();
    }

    /**
     * Writes up to three table rows, for spatial, temporal and GPS coverage, each only when its
     * enumeration has elements, with entries after the first preceded by <br/>. Both callers have
     * a table open, since rows are written without one.
     */
    private void sendCoverages(FieldNote fieldNote,
                               PrintWriter writer) throws Exception {
        Enumeration coverage;
        int ii;

        coverage = fieldNote.getSpatialCoverage();
        if (coverage.hasMoreElements()) {
          writer.println("<tr><td><b>Spatial:</b></td>"+
                         "<td>");
          ii = 0;
          while (coverage.hasMoreElements()) {
            SpatialObject obj = (SpatialObject)coverage.nextElement();
            if (ii > 0) {
              writer.print("<br/>");
            }
            Geometry geom = obj.getGeometry();
            if (geom instanceof Point) {
              writer.println(
                SpatialConverter.formatString(obj, 2, 0, true));

            } else if (geom instanceof Line) {
              Line line = (Line)geom;
              SpatialReferenceSystem srs = obj.getSRS();
              // A line's SRS name is printed only when it is the first spatial entry; later lines
              // list their points without a heading.
              if (ii == 0) {
                writer.println("Line "+obj.getSRSName());
              }
              int jj = line.numPoints();
              Point pnt;
              // Each vertex is formatted against the line's own SRS and ends with a line break.
              for (int kk = 0; kk < jj; kk++) {
                pnt = line.getPoint(kk);
                writer.println(
                  SpatialConverter.formatPoint(pnt, srs, 0, false)+
                  "<br/>");
              }
            }
            ii++;
          }
          writer.println("</td></tr>");
        }
        coverage = fieldNote.getTemporalCoverage();
        if (coverage.hasMoreElements()) {
          writer.println("<tr><td><b>Temporal:</b></td>"+
                         "<td>");
          ii = 0;
          while (coverage.hasMoreElements()) {
            TemporalObject obj = (TemporalObject)coverage.nextElement();
            if (ii > 0) {
              writer.print("<br/>");
            }
            writer.println(obj.toString());
            ii++;
          }
          writer.println("</td></tr>");
        }
        coverage = fieldNote.getGPSObservations();
        if (coverage.hasMoreElements()) {
          writer.println("<tr><td><b>GPS:</b></td>"+
                         "<td>");
          ii = 0;
          while (coverage.hasMoreElements()) {
            GPSObservation obj = (GPSObservation)coverage.nextElement();
            if (ii > 0) {
              writer.print("<br/>");
            }
            writer.println(obj.toString());
            ii++;
          }
          writer.println("</td></tr>");
        }
    }
}
