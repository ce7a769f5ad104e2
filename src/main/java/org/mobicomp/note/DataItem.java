/*
 * A fixed name and value pair; FieldNote changes a value by swapping in a whole new item.
 */
package org.mobicomp.note;

import java.io.Serializable;

/** A named value of a note. */
public class DataItem implements Serializable {

    private final String name;
    private final Object value;

    public DataItem(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
