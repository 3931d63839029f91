package com.talvalia.anna.tamer.hossny2018;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the track that is current and the order they play in.
 * <p/>
 * A screen's tracks come from four parallel resource arrays: files, titles, descriptions and types.
 * A type is "asset" (a file packaged in the playlist's asset folder), "stream" (a live stream's URL) or
 * "file" (an audio file's path or URL). An asset entry that names a folder ("album/") or a pattern
 * ("album/*.mp3") is packaged: its files become the tracks when the playlist manager expands it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** How packaged entries become tracks: by the playlist manager, on its own. */
    public enum ExpansionMode { AUTOMATIC }

    /**
     * Set by Builder(Context) and shared by all builders. Expanding packaged entries needs it, and
     * Builder(String, String) leaves it unset.
     */
    private static AssetManager assets;
    /**
     * Made once by prepare() and shared by every playlist's shuffle.
     */
    private static Random random;

    public final String id;
    public final String name;
    /** The asset folder that asset tracks' paths are under: the id's first part. */
    public final String folder;
    public String author;
    public String info;
    public String description;
    public String image;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The player's state when this playlist was last played. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int[] order;
    private int currentIndex;

    private Playlist(Builder builder) {
        id = builder.tag;
        name = builder.name;
        // Example: id "morning/set1" gives folder "morning"; an id with no slash, or starting with
        // one, gives "".
        folder = folderOf(id);
        author = builder.author;
        info = builder.info;
        description = builder.description;
        image = builder.image;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = builder.items;
        // -1 marks an empty playlist; otherwise play starts at the first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Whether the screen's track arrays hold a packaged entry, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Entries beyond the shorter array are not looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPackaged(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPackaged(String type, String file) {
        return "asset".equals(type) && (file.endsWith("/") || file.contains("*") || file.contains("?"));
    }

    private static String folderOf(String id) {
        return (id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "");
    }

    /** Makes ready the random source that shuffles playlists. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return itemAt(currentIndex);
    }

    /**
     * An out-of-range index is ignored and the current track stays.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Whether the track at index is the one selected as current. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching track wins; -1 when none matches.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match, so every item's uri must be non-null.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether other is this screen's playlist, though it may have been built again. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity only; isSameAs is what compares playlists by id.
     */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** Whether other is the same playlist with the same tracks in the same order. */
    public boolean matchesSource(Playlist other) {
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for shuffle mode, starting at the current track. */
    public void shuffle() {
        prepare();
        // Inside-out Fisher–Yates: each i goes to a random slot j ≤ i and that slot's old value
        // moves to i, giving a permutation of 0..n-1.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Swaps the current track to the front: [2, 0, 1] with current 1 becomes [1, 0, 2]. With
        // currentIndex -1 nothing matches.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * The sequential order is rebuilt on each call. A shuffled order is kept until the track count
     * changes, and then it is drawn again.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] sequence = new int[items.size()];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
            return sequence;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Returns -1 when current is not in the order. advance() turns that into the first position,
     * and previous() into "before the first".
     */
    private int positionOfCurrent(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of the list it starts again only when repeating all
     * tracks; a track that ends while repeating one track plays again.
     *
     * @return <code>false</code> when there is no track to move to
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats a single track; a manual one moves on as usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // Example: with order [1, 0, 2] and current 0, the current track is at position 1, so the
        // next track is 2.
        int position = positionOfCurrent(playOrder) + 1;
        // Past the last track, the list wraps to the first only with ALL_TRACKS.
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it goes to the last only when repeating
     * all tracks.
     *
     * @return <code>false</code> when there is no track to move to
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = positionOfCurrent(playOrder) - 1;
        // Before the first track, the list wraps to the last only with ALL_TRACKS. A current index
        // that is not in the order lands here too.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Builds a playlist: on a screen, from its resource arrays; in the playlist manager, expanding the packaged
     * entries, which it may cancel.
     */
    public static class Builder {
        /**
         * Becomes the playlist's id, whose first part picks the asset folder.
         */
        public String tag;
        public String name;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String author;
        public String info;
        public String description;
        public String image;
        /**
         * build() hands this same list to the playlist. Tracks added after build() appear in it,
         * and every playlist built from this builder shares it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because another thread polls these flags and calls cancel() while addTracks()
         * runs.
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;

        public Builder(Context context) {
            assets = context.getApplicationContext().getAssets();
        }

        public Builder(String id, String name) {
            this.tag = id;
            this.name = name;
        }

        public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds a track for each entry, and for a packaged entry one for each of its files. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true afterwards, so isPending() stays false for good.
            started = running = true;
            try {
                // The other three arrays must be at least as long as files. A cancel is seen
                // between entries, and tracks added so far stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (isPackaged(types[i], files[i])) {
                        addPackagedTracks(files[i], titles[i], descriptions[i]);
                    } else {
                        // Any type other than "asset" or "stream" is taken as a file.
                        AudioItem.Source source = "asset".equals(types[i]) ? AudioItem.Source.ASSET
                                : "stream".equals(types[i]) ? AudioItem.Source.STREAM : AudioItem.Source.FILE;
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void addPackagedTracks(String entry, String title, String description) {
            int slash = entry.lastIndexOf('/');
            // With no slash, lastIndexOf is -1, so directory is "" and the whole entry is the
            // pattern.
            String directory = entry.substring(0, Math.max(slash, 0));
            String pattern = entry.substring(slash + 1);
            // "." is escaped before "?" becomes ".", so the dots made for "?" stay wildcards. An
            // empty pattern ("album/") matches every name.
            String regex = (pattern.length() == 0 ? "*" : pattern).replace(".", "\\.").replace("?", ".").replace("*", ".*");
            String folder = folderOf(tag);
            // The slash goes in only between two non-empty parts, so an empty folder or directory
            // gives no leading or doubled slash.
            String path = (folder.length() > 0 && directory.length() > 0) ? folder + "/" + directory : folder + directory;
            String[] names;
            try {
                names = assets.list(path);
            } catch (IOException e) {
                // A folder that cannot be listed adds no tracks from this entry.
                names = new String[0];
            }
            // Sorted so the tracks play in file-name order.
            Arrays.sort(names);
            for (String file : names) {
                // A cancel stops between files, and the tracks added so far stay.
                if (cancelled) {
                    return;
                }
                if (file.matches(regex)) {
                    // The uri is relative to the playlist folder. The title drops the extension
                    // ("01 Intro.mp3" gives "01 Intro"), and the entry's title becomes the album.
                    AudioItem item = new AudioItem(directory.length() > 0 ? directory + "/" + file : file,
                            file.lastIndexOf('.') > 0 ? file.substring(0, file.lastIndexOf('.')) : file,
                            description, AudioItem.Source.ASSET);
                    item.album = title;
                    items.add(item);
                }
            }
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True only before addTracks() has started and while not cancelled.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** A playlist's JSON file in the app's storage: a header with the time it was saved, then the playlist. */
    public static class PlaylistFile {
        public enum FileStopMode { NONE, ABORT }

        /**
         * Setting ABORT from another thread stops load() and toPlaylist(); save() does not check
         * it.
         */
        public volatile FileStopMode stopMode = FileStopMode.NONE;
        public long lastModified;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its header; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            started = running = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel is checked once per 8 KB read. A cancelled load leaves json and
                // lastModified as they were.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    lastModified = json.getLong("lastModified");
                }
            } catch (IOException | JSONException e) {
                failed = true;
                // JSONException is wrapped so callers catch only IOException. A missing file's
                // FileNotFoundException passes through unchanged, and both cases set failed.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                running = false;
            }
        }

        /** The playlist that load() read. */
        public Playlist toPlaylist(Context context) throws IOException {
            // Needs load() first. These keys are required: id, shuffleMode, repeatMode, tracks,
            // and each track's uri, title and source. A missing one, or an unknown enum name,
            // becomes an IOException.
            try {
                JSONObject header = json.getJSONObject("playlist");
                // Builder(Context) also sets the shared asset manager that packaged entries need.
                Builder builder = new Builder(context);
                builder.tag = header.getString("id");
                builder.name = header.optString("name", null);
                builder.author = header.optString("author", null);
                builder.info = header.optString("info", null);
                builder.description = header.optString("description", null);
                builder.image = header.optString("image", null);
                builder.shuffleMode = ShuffleMode.valueOf(header.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                JSONArray tracks = header.getJSONArray("tracks");
                // A cancel here still builds a playlist, holding the tracks read so far.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                Playlist playlist = builder.build();
                // A missing or out-of-range saved index is ignored. That leaves the first track,
                // or -1 when the playlist is empty.
                playlist.setCurrentIndex(header.optInt("currentIndex", -1));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            started = running = true;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put() with a null value leaves the key out, so null fields come back as null
                    // through optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Enums are stored by name() and read back with valueOf, so renaming a constant
                // makes older files fail to load.
                JSONObject header = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("info", playlist.info)
                        .put("description", playlist.description).put("image", playlist.image)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // The saved time goes into the file only; this object's lastModified is not
                // updated.
                out.write(new JSONObject().put("lastModified", System.currentTimeMillis()).put("playlist", header)
                        .toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                failed = true;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started && !isCancelled();
        }

        public boolean isCancelled() {
            return stopMode == FileStopMode.ABORT;
        }

        public boolean hasFailed() {
            return failed;
        }
    }
}
