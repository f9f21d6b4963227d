package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A labelled link the studio adds to its contact card.
 */
public class ExtraLink implements Serializable {

    /**
     * Serialized inside Contact's link list; changing it makes earlier written forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String label;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
