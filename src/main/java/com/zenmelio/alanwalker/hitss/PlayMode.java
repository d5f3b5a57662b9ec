/*
 * Play modes the player knows; PodcastPreferences reads one by name.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * How the player plays a track.
 */
enum PlayMode {
    STREAM
}
