package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A promotion of the studio: an image with a caption, and the page its click opens.
 */
public class Promo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * This is the image, not the page; the click goes to link.
     */
    private String url;
    /**
     * Test for both null and empty before opening it, since either means the promotion opens no
     * page.
     */
    private String link;
    private String flurryIdentifier;

    public String getTitle() {
        return title;
    }

    /**
     * @return the image's URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the page the promotion opens, null or empty when it opens none
     */
    public String getLink() {
        return link;
    }

    public String getFlurryIdentifier() {
        return flurryIdentifier;
    }
}
