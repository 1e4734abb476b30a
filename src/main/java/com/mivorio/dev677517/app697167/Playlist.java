/*
 * Holds an ordered list of AudioItems with shuffle, repeat and current-index state, and the rules
 * that next, previous and shuffle apply to them. Item access and navigation synchronize on the
 * playlist, while the plain index getters and setters rely on volatile reads and writes.
 * PlaylistLoader saves a playlist as JSON in private app storage and rebuilds it, with a progress
 * state that stops changing once CANCELLED; PlaylistExpander builds one from a screen's resource
 * arrays and fetches RSS feeds for podcast entries.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with its modes and current track. Shared as one object between a
 * screen and the AudioService, so the index and the modes are volatile.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only affects the automatic advance in next; any value other than OFF also makes
     * next and previous wrap around the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user skip; AUTOMATIC is the advance at the end of a track. */
    public enum AddMode { MANUAL, AUTOMATIC }

    /** The key the screen gives its list ("AudioNNNNNN/playlist_K"). */
    public final String id;
    public final String name;
    /** Asset folder of ASSET items; null or empty for the assets root. */
    public String folder;
    /**
     * May stay null: save then leaves the key out, because JSONObject.put with a null value
     * removes the key, which is why createPlaylist checks has() first.
     */
    public LoadMode loadMode;
    /** Class name of the screen that owns the list. */
    public String ownerClassName;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader, so a reloaded playlist starts as Stopped.
     */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The list passed to the constructor is kept as it is, and shuffle reorders it in place, so
     * callers must not keep using it.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; an out-of-range value set through setCurrentIndex or loaded from
     * a saved file also reads as no current item.
     */
    private volatile int currentIndex = -1;

    /**
     * Package-private, so code outside the package gets playlists through PlaylistLoader or
     * PlaylistExpander.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** True when an entry is a podcast feed, which must be expanded off the main thread. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(trackFilesResId);
        // The two arrays are index-aligned and files must be at least as long as types; a PODCAST
        // entry with an empty file has no feed to fetch and does not count.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && !"".equals(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen merges its list with the service's; nothing needs setting up. */
    public static void init() {
    }

    public synchronized int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of item index, its cache key; null for an index out of range. */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: any value is stored, and getItem and getCurrentItem then treat an
     * out-of-range value as no track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    /** By identity; -1 if absent. */
    public synchronized int indexOf(AudioItem item) {
        // Compares by identity rather than equals, so equal-looking duplicates are told apart;
        // shuffle relies on this to find the same object again.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** -1 if absent. */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so a null uri never matches; when uris repeat,
            // the first one wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. An AUTOMATIC advance stays on the track under ONE_TRACK. Past the
     * last track the list wraps unless repeat is OFF; then it stays and returns false.
     */
    public synchronized boolean next(AddMode mode) {
        // An empty list never moves, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track leaves the index unchanged yet reports success, so the player
        // replays the same track; without a valid current index the normal advance runs instead.
        if (mode == AddMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 (no current track) this starts at 0. With three items and index 2, index becomes
        // 3, which wraps to 0 unless repeat is OFF; under OFF it stays on 2 and returns false.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /** Moves to the previous track; before the first it wraps unless repeat is OFF. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From 0 or from -1 the index goes negative and wraps to the last track; with three items
        // that is 2.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public synchronized void shuffle() {
        // The current item is captured before shuffling so its new position can be found by
        // identity afterwards.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no valid current item the index is left as it was, so -1 stays -1.
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /** The same list: the same id. Null-safe. */
    public boolean matches(Playlist other) {
        // Two null ids count as the same list.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order, so shuffling one need not shuffle the other. */
    public boolean hasSameOrder(Playlist other) {
        // Compares position by position with AudioItem.areSame, failing at once on a size
        // difference.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The state is written from
     * the main thread on cancel, so it is volatile and load checks it.
     */
    public static class PlaylistLoader {

        /**
         * Moves from PENDING to LOADING, PARSING or SAVING and then DONE or FAILED; CANCELLED is
         * final, because setState never leaves it.
         */
        public enum LoaderState { PENDING, LOADING, PARSING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the loaded file was last saved, in ms. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The raw JSON that load reads and createPlaylist parses, so load must run first.
         */
        private String text;

        /**
         * A loader without a playlist can load and create, but save would throw on the null
         * playlist.
         */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads file; FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            setState(LoaderState.LOADING);
            // Resolves the same private file that openFileInput opens, so its modification time
            // can be read.
            final File path = context.getFileStreamPath(file);
            try (InputStream in = context.openFileInput(file)) {
                // Read only after the open succeeded, so a missing file leaves timestamp
                // unchanged.
                timestamp = path.lastModified();
                text = readAll(in);
                setState(LoaderState.DONE);
            }
            catch (IOException e) {
                // The state records the failure and the caller still gets the same exception.
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Builds the playlist that load read; IOException when the file is damaged. */
        public Playlist createPlaylist(Context context) throws IOException {
            setState(LoaderState.PARSING);
            try {
                final JSONObject json = new JSONObject(text);
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // optString with a null fallback keeps absent text fields null, while uri and
                    // type are required; an unknown type name throws IllegalArgumentException from
                    // valueOf.
                    final AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                final Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                if (json.has("loadMode")) {
                    result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                }
                // shuffleMode, repeatMode and currentIndex are required; a missing key throws
                // JSONException, so the whole load becomes an IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Taken as saved, with no range check against the loaded tracks.
                result.currentIndex = json.getInt("currentIndex");
                setState(LoaderState.DONE);
                return result;
            }
            catch (JSONException | IllegalArgumentException | NullPointerException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Damaged playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, which stamps a new save time. */
        public void save(Context context, String file) throws IOException {
            setState(LoaderState.SAVING);
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                final JSONObject json = new JSONObject();
                final JSONArray tracks = new JSONArray();
                // Locks the playlist, the monitor its synchronized methods use, so shuffle cannot
                // reorder the items while they are copied.
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        // Null fields are left out of the JSON, because put removes a key given
                        // null; createPlaylist reads them back as null.
                        tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
                                .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                    }
                }
                // The modes are stored by enum name and read back with valueOf, so renaming a
                // constant makes older saved lists fail to parse.
                json.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName).put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // Encoded as UTF-8, the same charset readAll decodes with.
                out.write(json.toString().getBytes("UTF-8"));
                setState(LoaderState.DONE);
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A load that ended in an exception. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            // Reads the volatile state once so all three comparisons see one value.
            final LoaderState current = state;
            return current == LoaderState.LOADING || current == LoaderState.PARSING || current == LoaderState.SAVING;
        }

        private void setState(LoaderState newState) {
            // Once CANCELLED, later progress updates are ignored, so a cancel from another thread
            // is not overwritten by the worker.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays. PODCAST entries are RSS feed URLs:
     * expanding fetches each feed over HTTP and adds one REMOTE item per episode with an
     * enclosure, so that runs on the manager's worker thread. A screen builds lists without
     * PODCAST entries straight away, and an empty shell (key, modes, owner) for the manager.
     */
    public static class PlaylistExpander {

        public String key;
        public LoadMode loadMode;
        /**
         * Set by the caller before build; null modes fall back to SEQUENTIAL and OFF there.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String name;
        /**
         * Grows while expand runs; build copies it, so each built playlist gets its own list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * cancelled is written from another thread and polled between entries and between feed
         * events; running and finished let other threads see progress.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        /**
         * Set when a feed could not be read or parsed; build then returns null even if some tracks
         * were added.
         */
        private boolean failed;

        /**
         * The context is not used; this makes an expander with no key or name.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        /** The manager's expander for the list with id and name. */
        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds the tracks of the index-aligned arrays, expanding PODCAST entries. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // The arrays must be index-aligned, or a shorter one throws
                // ArrayIndexOutOfBoundsException. Cancellation is checked before each entry, and
                // the tracks added so far stay, so build still returns them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // The entry's title becomes the album of every episode in that feed; its
                        // description is not used.
                        addEpisodes(files[i], titles[i]);
                    }
                    else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            }
            catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            }
            finally {
                // Runs even after an exception, so isPending and isRunning both turn false.
                running = false;
                finished = true;
            }
            return this;
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The copy detaches the playlist from this expander, so calling build twice gives two
            // independent lists.
            final Playlist playlist = new Playlist(key, name, new ArrayList<>(items));
            playlist.loadMode = loadMode;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        /** Reads the RSS feed at url; album is the feed's title in the track arrays. */
        private void addEpisodes(String url, String album) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Opening the input stream sends the request; an HTTP error status throws IOException
            // here.
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document itself.
                parser.setInput(in, null);
                String title = null, description = null, enclosure = null, author = null, date = null;
                boolean inItem = false;
                // Cancellation is checked at every parser event, so a long feed stops early and
                // keeps the episodes already added.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // getName is null for text events, so none of the tag checks match them.
                    final String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // Each item start resets the fields, so values from one item never carry
                        // into the next.
                        title = description = enclosure = author = date = null;
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // The enclosure's url becomes the track location; an item without one is
                        // dropped at its end tag.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        title = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        description = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "pubDate".equals(tag)) {
                        date = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && ("author".equals(tag) || "itunes:author".equals(tag))) {
                        author = parser.nextText();
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            final AudioItem item = new AudioItem(title, description, enclosure, AudioItem.TrackType.REMOTE);
                            item.artist = author;
                            item.album = album;
                            // RFC 822 dates: "Wed, 01 Jan 2020 10:00:00 GMT".
                            final String[] parts = date != null ? date.trim().split("\\s+") : new String[0];
                            // The fourth whitespace-separated word is taken as the year, as in a
                            // date written day name, day, month, year; a date with fewer than four
                            // words leaves year null.
                            item.year = parts.length > 3 ? parts[3] : null;
                            items.add(item);
                        }
                    }
                }
            }
            finally {
                // Runs after try-with-resources has closed the stream, whether or not parsing
                // failed.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads until read returns no bytes, then decodes the whole buffer at once as UTF-8, so a
     * multi-byte character split across two reads stays intact.
     */
    private static String readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
