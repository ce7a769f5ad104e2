package org.mobicomp.context;

/** A value of the context, under its name. */
public class ContextElement {

    private final String name;
    private final Object object;
    /** Set when the element comes from the server side. */
    public final boolean serverBased;

    /**
     * The name is the ContextService key, which must not be null; the object may be anything.
     */
    public ContextElement(String name, Object object, boolean serverBased) {
        this.name = name;
        this.object = object;
        this.serverBased = serverBased;
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }
}
