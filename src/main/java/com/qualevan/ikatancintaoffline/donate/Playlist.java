/*
 * Holds a playlist's descriptive fields and its AudioItem tracks. PlaylistStore saves a playlist
 * to a private app file as JSON wrapped with a save timestamp, and reads it back through open then
 * read, tracking progress in a volatile state. PlaylistExpander builds a playlist from parallel
 * string arrays, resolving relative file names against a base URL, and can be cancelled between
 * tracks. toJson and fromJson are the only mapping between fields and JSON keys, so both must
 * change together.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. PlaylistStore keeps one in an app file as JSON;
 * PlaylistExpander makes one from string arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String playlistItemBaseUrl;
    public String newPlaylistId;
    public String defaultTrackType;
    /**
     * The list is final but mutable: fromJson and PlaylistExpander.build fill it after
     * construction.
     */
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A null field adds no key, because JSONObject.put removes the mapping for a null value.
     * fromJson's optString(..., null) turns the missing key back into null, so nulls round-trip.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject()
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("url", item.url)
                    .put("trackType", item.trackType));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("category", category)
                .put("author", author)
                .put("artwork", artwork)
                .put("playlistItemBaseUrl", playlistItemBaseUrl)
                .put("newPlaylistId", newPlaylistId)
                .put("defaultTrackType", defaultTrackType)
                .put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.playlistItemBaseUrl = json.optString("playlistItemBaseUrl", null);
        playlist.newPlaylistId = json.optString("newPlaylistId", null);
        playlist.defaultTrackType = json.optString("defaultTrackType", null);
        // getJSONArray throws when "items" is missing, so a playlist object without that key fails
        // the whole read; an empty array gives an empty track list.
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            playlist.items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                    track.optString("url", null), track.optString("trackType", null)));
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist file: the time it was saved, then the playlist.
     */
    public static class PlaylistStore {
        /**
         * The state is READY until the first call; each open or write then moves through STARTED
         * or RUNNING to DONE or FAILED.
         */
        public enum PlaylistStoreState { READY, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        public volatile PlaylistStoreState state = PlaylistStoreState.READY;
        /**
         * Milliseconds from System.currentTimeMillis, set by write and restored from the file by a
         * successful open.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The whole file as parsed by open, kept for read.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A cancel stays in force whatever the store does next.
         */
        private synchronized void setState(PlaylistStoreState newState) {
            if (state != PlaylistStoreState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Opens the app file name and reads the time it was saved; FileNotFoundException when it
         * does not exist.
         */
        public void open(Context context, String name) throws IOException {
            // A missing file fails inside openFileInput before RUNNING is set, so the state goes
            // from STARTED to FAILED. A malformed file, or one without a timestamp, fails after
            // RUNNING.
            setState(PlaylistStoreState.STARTED);
            try (InputStream in = context.openFileInput(name)) {
                setState(PlaylistStoreState.RUNNING);
                json = new JSONObject(AudioCacheMap.readText(in));
                timestamp = json.getLong("timestamp");
                setState(PlaylistStoreState.DONE);
            } catch (IOException | JSONException e) {
                setState(PlaylistStoreState.FAILED);
                // A JSONException is wrapped so callers handle one exception type; an IOException,
                // including FileNotFoundException, is rethrown as it is.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist of the file that open read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                // Needs a successful open first, since json is only set there. The parsed playlist
                // also becomes the one that write would save.
                playlist = fromJson(json.getJSONObject("playlist"));
                return playlist;
            } catch (JSONException e) {
                setState(PlaylistStoreState.FAILED);
                throw new IOException(e);
            }
        }

        public void write(Context context, String name) throws IOException {
            setState(PlaylistStoreState.RUNNING);
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // The timestamp is taken before serialising, and it stays updated even if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                // Needs a playlist from the constructor or from read. MODE_PRIVATE replaces any
                // earlier content of the file.
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString();
                out.write(text.getBytes(StandardCharsets.UTF_8));
                setState(PlaylistStoreState.DONE);
            } catch (IOException | JSONException e) {
                setState(PlaylistStoreState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isStarted() {
            return state == PlaylistStoreState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }
    }

    /**
     * Makes a playlist with one track per file of string arrays.
     */
    public static class PlaylistExpander {
        private enum State { READY, STARTED, RUNNING, DONE }

        public String description;
        public String category;
        public String author;
        public String artwork;
        public String playlistItemBaseUrl;
        public String newPlaylistId;
        public String defaultTrackType;

        private final String id;
        private final String title;
        /**
         * Tracks collect across calls: a second expand appends to the tracks of the first.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.READY;
        /**
         * Checked before each track and by build. It is volatile, so a cancel made on another
         * thread is seen at the loop's next check.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A file that is not a full URL is taken relative to playlistItemBaseUrl. A missing track
         * type is defaultTrackType.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.STARTED;
            for (int i = 0; i < files.length && !cancelled; i++) {
                state = State.RUNNING;
                String url = files[i].contains("://") || playlistItemBaseUrl == null ? files[i] : playlistItemBaseUrl + files[i];
                // A trackTypes array shorter than files, or an empty entry, gives
                // defaultTrackType. Titles and descriptions shorter than files give "" for the
                // remaining tracks.
                String trackType = i < trackTypes.length && trackTypes[i].length() > 0 ? trackTypes[i] : defaultTrackType;
                items.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", url, trackType));
            }
            // DONE is set even when the loop stopped on a cancel; isCancelled, not the state,
            // tells the two cases apart.
            state = State.DONE;
            return this;
        }

        /**
         * The new playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // newPlaylistId, when set, replaces the id. It is not copied to the result, whose
            // newPlaylistId stays null.
            Playlist playlist = new Playlist(newPlaylistId != null ? newPlaylistId : id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.playlistItemBaseUrl = playlistItemBaseUrl;
            playlist.defaultTrackType = defaultTrackType;
            // The list is copied, so later expands do not change a built playlist, though the
            // AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
