package org.mobicomp.io;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes time-stamped lines to the server's log, standard error. */
public class LogWriter {

    public static void write(String source, String message) {
        // A new SimpleDateFormat per call, as one instance must not be shared across threads.
        System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) +
                           " " + source + ": " + message);
    }
}
