package org.mobicomp.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.mobicomp.io.LogWriter;
import org.mobicomp.note.NoteLoader;

/** What the note servlets share: checks, page frames and templates. */
public class NoteServletUtils {

    /** The file name ending of the templates, HTML fragments. */
    private static final String TEMPLATE_END = ".html";

    public boolean validUser(String user) {
        // Whitespace-only names fail, because trim removes that whitespace.
        return user != null && user.trim().length() > 0;
    }

    /** A name that can be a folder name, since notes are stored under it. */
    public boolean validProject(String name) {
        return NoteLoader.plainName(name);
    }

    public void sendPageHeader(String title, String bgcolor, PrintWriter out) {
        out.println("<html><head><title>" + escape(title) + "</title></head>");
        out.println("<body bgcolor=\"" + escape(bgcolor) + "\">");
    }

    public void sendPageFooter(String servletName, PrintWriter out) {
        out.println("<hr><address>" + escape(servletName) + "</address>");
        out.println("</body></html>");
    }

    public void sendErrorPage(String servletName, String message, PrintWriter out) {
        sendPageHeader(servletName + ": error", "#ffffff", out);
        out.println("<h3>" + escape(message) + "</h3>");
        sendPageFooter(servletName, out);
    }

    /** The names of the templates in that folder, or null when the folder is missing. */
    public Enumeration<String> getTemplateNames(String dir) {
        // list gives null when dir is missing, is not a folder, or cannot be read.
        String[] files = new File(dir).list();
        if (files == null) {
            return null;
        }
        Vector<String> names = new Vector<>();
        for (String file : files) {
            if (file.endsWith(TEMPLATE_END)) {
                // "Find.html" gives "Find"; files with other endings are left out.
                names.add(file.substring(0, file.length() - TEMPLATE_END.length()));
            }
        }
        // Sorted in String order, so capitals come before lower case.
        Collections.sort(names);
        return names.elements();
    }

    /** Writes the template's HTML; a name that is not a template of that folder writes nothing. */
    public void includeTemplate(String dir, String name, PrintWriter out) {
        Enumeration<String> names = getTemplateNames(dir);
        // Only names listed in dir are read, so the file read always lies directly inside dir.
        if (names == null || !Collections.list(names).contains(name)) {
            return;
        }
        try {
            // The whole file is read as UTF-8; a read failure is logged and writes nothing.
            out.println(new String(Files.readAllBytes(new File(dir, name + TEMPLATE_END).toPath()),
                                   StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogWriter.write("NoteServletUtils", "includeTemplate failed " + e);
        }
    }

    private static String escape(String s) {
        // The & goes first so the entities added after it are not escaped again: "a<b" gives
        // "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
