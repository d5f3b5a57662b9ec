/*
 * Immutable value object: the numeric fields are read directly within the package, while the title
 * goes through a getter.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * The figures a SHOUTcast server reports on its /7.html page. empty() is the one shared instance
 * that stands for no details; the screens compare against it by reference.
 */
public class TrackDetails {
    /**
     * All zeros with an empty title, so a server that really reports zeros can only be told apart
     * from it by reference.
     */
    private static final TrackDetails EMPTY = new TrackDetails(0, 0, 0, 0, 0, 0, "");

    /** 0 when the server reports the stream offline. */
    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the page's value order rather than the field order, so parse can pass
     * values[0] to values[6] straight through; a null title is stored as an empty string.
     */
    TrackDetails(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackDetails empty() {
        return EMPTY;
    }

    /**
     * The song now playing; an empty string, never null, when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
