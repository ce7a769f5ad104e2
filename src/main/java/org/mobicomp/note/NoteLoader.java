package org.mobicomp.note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.mobicomp.io.LogWriter;

/** Stores notes, one file per note in a folder per project under the notes folder. */
public class NoteLoader {

    private static NoteLoader loader;

    /**
     * Read once, so a later change to NotePrefs.noteDir does not move this loader.
     */
    private final File noteDir = NotePrefs.getPrefs().noteDir;

    public static synchronized NoteLoader getLoader() {
        if (loader == null) {
            loader = new NoteLoader();
        }
        return loader;
    }

    /** Writes the note; every note is kept on the server, whatever serverBased says. */
    public synchronized void storeNote(FieldNote note, boolean serverBased) throws IOException {
        File file = noteFile(note.getProjectName(), note.getId());
        if (file == null) {
            throw new IOException("no plain name: " + note.getProjectName() + "/" + note.getId());
        }
        file.getParentFile().mkdirs();
        // A directory at the note's path makes this throw, and nothing is written.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(note);
        }
    }

    /** The stored note, or null when there is none. */
    public synchronized FieldNote getNote(String projectName, String id) {
        File file = noteFile(projectName, id);
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (FieldNote)in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogWriter.write("NoteLoader", "getNote failed " + e);
            return null;
        }
    }

    /** The note's file, or null when the project or id is not a plain file name. */
    private File noteFile(String projectName, String id) {
        if (!plainName(projectName) || !plainName(id)) {
            return null;
        }
        // Project p3 and id T1 give <noteDir>/p3/T1.note.
        return new File(new File(noteDir, projectName), id + ".note");
    }

    /** A name that can be a file name in a folder: no separators, not starting with a dot. */
    public static boolean plainName(String name) {
        // The first character is a letter, digit or underscore, and the rest are those, spaces,
        // dots or hyphens: "p3" passes; "a/b", "..", "" and null fail.
        return name != null && name.matches("\\w[\\w .-]*");
    }
}
