/*
 * Holds one track's location, display text and source type, and carries it between components as a
 * Parcelable. Two items are the same track when url, title and type agree; description, artist,
 * album and year do not count. The shared EMPTY instance never matches anything, not even itself,
 * so it can mark an absent current item without selecting a row.
 */
package com.mivorio.dev588280.app927269;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. url is a path under the playlist's folder for assets, else a URL; it
 * is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSource.REMOTE);

    public String url;
    public String title;
    public String description;
    /**
     * These three default to "" rather than null, so a freshly built item writes empty strings
     * into a parcel.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public AudioSource type;

    public AudioItem(String url, String title, String description, AudioSource type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Stands for "no current item"; it matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == AudioSource.ASSET;
    }

    /** Has a URL of its own, which shared text carries. */
    public boolean isRemote() {
        return type == AudioSource.REMOTE || type == AudioSource.LIVE;
    }

    /**
     * LIVE counts as remote for sharing but is not cacheable; only REMOTE tracks get a cache
     * entry.
     */
    public boolean isCacheable() {
        return type == AudioSource.REMOTE;
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // EMPTY is excluded by identity, so areSame(empty(), empty()) is false even though its
        // fields would compare equal.
        if (a == null || b == null || a == EMPTY || b == EMPTY) {
            return false;
        }
        return equal(a.url, b.url) && equal(a.title, b.title) && a.type == b.type;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel; adding a field means
        // changing both.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be set here; its name is written so that valueOf can rebuild the enum
        // constant.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill url, title and
            // description in parcel order; type is filled in after the other fields.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = AudioSource.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
