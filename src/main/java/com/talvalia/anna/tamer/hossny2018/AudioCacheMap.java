/*
 * Holds the audio cache's items in a map keyed by name. Getters fall back to a shared empty item,
 * and setters create the item on first use. The map moves between components as a Parcelable and
 * is stored as a flat binary record through writeTo and readFrom, which must keep the same field
 * order. Locking on the map itself guards the items across threads, and a status change is
 * reported to the single listener.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.talvalia.anna.tamer.hossny2018.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items, keyed by each track's URL; it is handed between the cache service and the services
 * that load and save it. Setting anything for a URL it does not hold makes an item for that URL.
 */
public class AudioCacheMap implements CacheServiceHolder, Parcelable {
    /** Stands for no cache: a service that finds it makes a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The app's own folder on the shared storage, as Context.getExternalCacheDir() names it. */
    private static final String DIRECTORY = "/Android/data/com.talvalia.anna.tamer.hossny2018/cache/audio/";

    /**
     * Getters never add to this map; only itemFor adds entries, reached through the setters,
     * readFrom and CREATOR.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * The listener is not written to a file or parcel, so a map rebuilt by readFrom or CREATOR has
     * none until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers hold the lock, except readFrom and CREATOR, which fill a new local map that no other
     * thread holds yet.
     */
    private CacheItem itemFor(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory() + DIRECTORY;
    }

    @Override
    public synchronized boolean isCached(String fileName) {
        return getItem(fileName).downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        final CacheItem item = items.get(fileName);
        // A name with no item gets the shared empty item, so isCached is false, the status is NONE
        // and the path is empty.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getFilePath(String fileName) {
        return getItem(fileName).path;
    }

    /** The name of the URL's file in the cache: the same for the same URL, with the URL's file extension. */
    @Override
    public String getFileNameFor(String fileURL) {
        // A URL ending in /song.mp3 gives a name-based UUID, the same for the same URL bytes, plus
        // .mp3; a URL with no extension gives the UUID alone.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(fileURL);
        return UUID.nameUUIDFromBytes(fileURL.getBytes(StandardCharsets.UTF_8))
                + (extension.length() > 0 ? "." + extension : "");
    }

    @Override
    public String createFilePath(String fromURL) {
        // Joins the shared-storage folder and the derived name; it creates no file and no item.
        return getCacheDirectory() + getFileNameFor(fromURL);
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fileName, int progress) {
        itemFor(fileName).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String fileName, int progress, CacheState status) {
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    /** Sets the item's state, and tells the listener if it changed. */
    @Override
    public synchronized void setStatus(String fileName, CacheState status) {
        final CacheItem item = itemFor(fileName);
        // Setting the same state again stays silent, so the listener hears only real changes, and
        // it is called with this map's lock held.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    }

    @Override
    public synchronized void setPath(String fileName, String path) {
        itemFor(fileName).path = path;
    }

    @Override
    public synchronized void setDownloaded(String fileName, boolean downloaded) {
        itemFor(fileName).downloaded = downloaded;
    }

    /** Writes the items into a cache file. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Each item is written as key, path, progress, downloaded flag and state name; readFrom
        // reads them in exactly this order, so a change to one needs the same change to the other.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
        }
    }

    /** Reads the items that writeTo wrote. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads nothing and yields an empty map; a repeated key reuses its
        // item, so the later record wins.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.itemFor(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // A state name missing from CacheState makes valueOf throw IllegalArgumentException
            // rather than IOException.
            item.state = CacheState.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            // The flag is written as 1 or 0 and read back with any non-zero value meaning true.
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.itemFor(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
