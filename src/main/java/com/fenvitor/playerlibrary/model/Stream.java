/*
 * Holds the URL that PlayerManager hands to MediaPlayer as its data source.
 */
package com.fenvitor.playerlibrary.model;

public class Stream {

    private final String url;

    public Stream(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
