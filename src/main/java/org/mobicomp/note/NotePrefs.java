package org.mobicomp.note;

import java.io.File;

/** The note settings. */
public class NotePrefs {

    /** The run-time data, under the folder that the property mobicomp.data names (data by default). */
    public static final File dataDir = new File(System.getProperty("mobicomp.data", "data"));

    /**
     * dataDir is fixed when the class loads; its relative default resolves against the working
     * directory.
     */
    private static NotePrefs prefs;

    /** The prefix of the ids of survey-grid notes. */
    public String idPrefix = "SG";
    /** The folder that holds a folder of notes per project. */
    public File noteDir = new File(dataDir, "notes");

    /**
     * Made lazily and only once, under the class lock; NoteLoader copies noteDir when it is made.
     */
    public static synchronized NotePrefs getPrefs() {
        if (prefs == null) {
            prefs = new NotePrefs();
        }
        return prefs;
    }
}
