/*
 * Holds one note's metadata, its named data items, and its spatial, temporal and GPS coverage
 * lists; NoteLoader serialises the whole object. Items keep their insertion order. setDataItem
 * replaces the first item with a name in place, so its position is kept, while addDataItem appends
 * even a repeated name. setTimestamp and setUpdate stamp times from the clock, and an unset time
 * prints as empty text.
 */
package org.mobicomp.note;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.mobicomp.gps.GPSObservation;
import org.mobicomp.spatial.SpatialObject;
import org.mobicomp.temporal.TemporalObject;

/** A field note: data items, a symbol, a template and its coverages. */
public class FieldNote implements Serializable {

    private final String id;
    private boolean isNew;
    private Date timestamp;
    private String projectName;
    private String groupName;
    private String author;
    private String templateName;
    /** 0 writable, 1 read-only, 2 deleted. */
    private int status;
    private int type;
    private String editor;
    private Date updateTimestamp;
    private final Vector<DataItem> items = new Vector<>();
    private final Vector<SpatialObject> spatial = new Vector<>();
    private final Vector<TemporalObject> temporal = new Vector<>();
    private final Vector<GPSObservation> gps = new Vector<>();

    /** The id is the prefix (none when null) followed by the creation time to the millisecond. */
    public FieldNote(String prefix) {
        // The id is the prefix followed by 17 digits of creation time, so two notes with the same
        // prefix made in the same millisecond get the same id.
        id = (prefix == null ? "" : prefix) +
            new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    public String getId() {
        return id;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setTimestamp() {
        timestamp = new Date();
    }

    public String getFormattedTimestamp() {
        return format(timestamp);
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public int getStatus() {
        return status;
    }

    /** The type indexes NoteConst.NOTE_SYMBOLS. */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Appends even when the name already exists; setDataItem and getText then see only the first
     * item with that name.
     */
    public void addDataItem(String name, Object value) {
        items.add(new DataItem(name, value));
    }

    /** Replaces the value of the item of that name, or adds the item. */
    public void setDataItem(String name, Object value) {
        // The name match here is case-sensitive, unlike the one in getText.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(name)) {
                items.set(i, new DataItem(name, value));
                return;
            }
        }
        addDataItem(name, value);
    }

    public void removeDataItem(String name) {
        // Removes every item with that name, duplicates included; an unknown name changes nothing.
        items.removeIf(item -> item.getName().equals(name));
    }

    public Enumeration<DataItem> getDataItems() {
        // Walks the items in insertion order.
        return items.elements();
    }

    /** The value of the item named text, or null. */
    public String getText() {
        for (DataItem item : items) {
            // Case-insensitive, so an item named "Text" also counts; the first match wins.
            if ("text".equalsIgnoreCase(item.getName())) {
                return (String)item.getValue();
            }
        }
        return null;
    }

    /** Sets the editor and the update time. */
    public void setUpdate(String user) {
        // Keeps only the latest editor and time; earlier edits leave no trace.
        editor = user;
        updateTimestamp = new Date();
    }

    public String getEditor() {
        return editor;
    }

    public String getFormattedUpdateTimestamp() {
        return format(updateTimestamp);
    }

    public void addSpatial(SpatialObject so) {
        spatial.add(so);
    }

    public Enumeration<SpatialObject> getSpatialCoverage() {
        return spatial.elements();
    }

    public Enumeration<TemporalObject> getTemporalCoverage() {
        return temporal.elements();
    }

    public Enumeration<GPSObservation> getGPSObservations() {
        return gps.elements();
    }

    private static String format(Date date) {
        // A null date gives an empty string, so a note never stamped shows a blank time.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
