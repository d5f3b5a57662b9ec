/*
 * Carries one track between screens and the service. The public fields hold its text, uri and
 * Type, writeToParcel and CREATOR move them through a Parcel, and the helpers say what the app may
 * do with the track. Identity is uri plus type alone, which isSameTrack and areSame check; empty()
 * gives the shared item that matches nothing.
 */
package com.zenmelio.alanwalker.hitss;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its text fields, its URI and its type. It travels in intents and saved
 * instance state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What the URI points at, built from the tokens of the *_track_types arrays.
     */
    public enum Type {
        /** A bundled file, its URI relative to the playlist's asset folder. */
        ASSET,
        /** A remote file URL. */
        REMOTE,
        /** A live (SHOUTcast) stream URL. */
        LIVE,
        /** An M3U playlist file: an asset path or an http(s) URL. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The track-type token is the constant's name in lower case, e.g. "asset" gives ASSET.
         * valueOf throws IllegalArgumentException for any other token.
         */
        public static Type fromToken(String token) {
            // Locale.US keeps the upper-casing of "i" the same whatever the device locale; for
            // example " Remote " trims and upper-cases to REMOTE. A null token throws
            // NullPointerException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // alone swaps values between fields.
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            String typeName = in.readString();
            // The type travels as its constant name, and a null type stays null.
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem() {
    }

    public AudioItem(String uri, Type type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * The item with no URI and no type. It stands in for "no current item", so no real item is
     * ever the same track as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both items are non-null and have the same URI and type.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false; a null b gives false through isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    /**
     * Same URI and same type. Titles and other text may differ, e.g. between a playlist built from
     * the resource arrays and one loaded from JSON.
     */
    public boolean isSameTrack(AudioItem other) {
        // A null uri on this item gives false even when compared with itself, which is why empty()
        // matches nothing. Example: "a.mp3" as ASSET and "a.mp3" as REMOTE are two different
        // tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file can be downloaded to the cache; a live stream never ends, so it can not.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * Remote files and live streams have a URI worth sharing; an asset's URI is only a file name
     * inside the app.
     */
    public boolean shouldShareUri() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
    }
}
