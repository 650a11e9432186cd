package com.mivorio.dev27966.app202621;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /**
     * What a track is, as a playlist's track types array names it (in lower case): a sound bundled
     * in the app's assets, a file on the device, a file on a server, a live stream, or a remote
     * playlist that expanding replaces with its tracks.
     */
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Type type;

    public AudioItem(String title, String url, String description, Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no entry of any playlist. */
    public static AudioItem empty() {
        return new AudioItem("", null, "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files and live streams can be fetched into the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean hasShareableUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean sameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.sameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
