/*
 * Plain mutable holder whose package-visible fields start null until filled in.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * Artist, album and year of a track, as a TrackInfoListener receives them.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
