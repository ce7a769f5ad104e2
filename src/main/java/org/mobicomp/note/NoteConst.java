package org.mobicomp.note;

/** Constants of the notes. */
public class NoteConst {

    /** The names of the note symbols; a note's type indexes them. */
    public static final String[] NOTE_SYMBOLS = {
        "Note", "Find", "Feature", "Sample", "Photo", "Hazard"
    };
}
