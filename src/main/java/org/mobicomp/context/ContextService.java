package org.mobicomp.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The program's context: the element last put under each name. */
public class ContextService {

    private static final ContextService service = new ContextService();

    /**
     * ConcurrentHashMap lets the tracker thread read while others put; it rejects null names and
     * null elements.
     */
    private final Map<String, ContextElement> elements = new ConcurrentHashMap<>();

    public static ContextService getService() {
        return service;
    }

    /** The element last put under that name, or null. */
    public ContextElement get(String name) {
        return elements.get(name);
    }

    public void put(ContextElement element) {
        elements.put(element.getName(), element);
    }
}
