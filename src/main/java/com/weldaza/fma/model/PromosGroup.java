package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A named group of the studio's promotions; the drawer lists one entry per group.
 */
public class PromosGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A string id; compare it with equals, not ==.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
