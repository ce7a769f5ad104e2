/*
 * A span of time covered by a note; it prints as its start and end to the second, joined by " - ".
 */
package org.mobicomp.temporal;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A span of time that a note covers. */
public class TemporalObject implements Serializable {

    private final Date start;
    private final Date end;

    public TemporalObject(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe to share.
     */
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(start) + " - " + format.format(end);
    }
}
