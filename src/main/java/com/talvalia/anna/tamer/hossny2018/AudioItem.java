package com.talvalia.anna.tamer.hossny2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, an audio file (on the web or on the device) or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from. */
    public enum Source {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    /** The track's location: an asset path under the playlist's folder, a file path or a URL. */
    public final String uri;
    public final Source source;
    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for no track: it is the same track as none. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Whether the track's location is a web address, which goes into the share text. */
    public boolean hasUrl() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** Whether the track is a file on the web that can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.FILE && hasUrl();
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && source == other.source && uri.equals(other.uri) && java.util.Objects.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem item, AudioItem other) {
        return item != null && item.isSameTrack(other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
