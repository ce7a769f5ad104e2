/*
 * Loads the field map settings from fieldmap.properties under the data folder once per process,
 * and uses a field's default for each key the file lacks. Callers share the single instance from
 * getPrefs and change its public fields directly. Those changes reach the file only when
 * saveParameters writes all five values back as text. A failed read or write is logged and
 * otherwise ignored, so after a failed load the instance keeps its defaults.
 */
package org.mobicomp.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.mobicomp.io.LogWriter;
import org.mobicomp.note.NotePrefs;

/** The field map settings, kept in a properties file in the run-time data folder. */
public class FieldMapPrefs {

    private static FieldMapPrefs prefs;

    private final File file = new File(NotePrefs.dataDir, "fieldmap.properties");

    /** The new survey-grid unit form's defaults. */
    public int surveyGridSize = 50;
    public int surveyGridLeft = 0;
    public int surveyGridRight = 0;
    public int surveyGridSep = 5;
    /** The number that the next survey-grid unit takes. */
    public int nextUnitNumber = 1;

    /**
     * The field initialisers run before this body, so each default passed to get is the value
     * written above.
     */
    private FieldMapPrefs() {
        Properties p = new Properties();
        // Without a file, p stays empty and every get below returns its default.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                LogWriter.write("FieldMapPrefs", "load failed " + e);
            }
        }
        surveyGridSize = get(p, "surveyGridSize", surveyGridSize);
        surveyGridLeft = get(p, "surveyGridLeft", surveyGridLeft);
        surveyGridRight = get(p, "surveyGridRight", surveyGridRight);
        surveyGridSep = get(p, "surveyGridSep", surveyGridSep);
        nextUnitNumber = get(p, "nextUnitNumber", nextUnitNumber);
    }

    /**
     * Synchronized so that callers racing on first use still get one shared instance.
     */
    public static synchronized FieldMapPrefs getPrefs() {
        if (prefs == null) {
            prefs = new FieldMapPrefs();
        }
        return prefs;
    }

    /** Writes the settings back to the file. */
    public synchronized void saveParameters() {
        // A fresh Properties holds only these five keys, so any other key in the file is dropped
        // on save.
        Properties p = new Properties();
        p.setProperty("surveyGridSize", Integer.toString(surveyGridSize));
        p.setProperty("surveyGridLeft", Integer.toString(surveyGridLeft));
        p.setProperty("surveyGridRight", Integer.toString(surveyGridRight));
        p.setProperty("surveyGridSep", Integer.toString(surveyGridSep));
        p.setProperty("nextUnitNumber", Integer.toString(nextUnitNumber));
        // The parent is the data folder; creating it first lets the first save succeed on a fresh
        // install.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "FieldMapPrefs");
        } catch (IOException e) {
            LogWriter.write("FieldMapPrefs", "saveParameters failed " + e);
        }
    }

    /**
     * A missing key yields the default as text, which parses straight back; for example, an absent
     * surveyGridSep gives 5.
     */
    private static int get(Properties p, String key, int defaultValue) {
        return Integer.parseInt(p.getProperty(key, Integer.toString(defaultValue)));
    }
}
