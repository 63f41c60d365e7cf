package com.qualevan.ikatancintaoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads a playlist, saves a playlist or expands a (partial)
 * playlist with data taken from string array resources.
 */
public class Audioplayer_1604573950_38dbf0cbe4_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file holding the single "STATUS" key. saveStatus writes it and
     * readStatus reads it, so both must keep using this name.
     */
    private static final String PREFS_NAME =
            "com.qualevan.ikatancintaoffline.donate.Audioplayer_1604573950_38dbf0cbe4.PlaylistManager";

    /**
     * Actions this service can handle.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * Intercepted in onStartCommand on the main thread; the queued copy reaches onHandleIntent
     * only after any earlier job has finished.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Parameters used in intents that trigger playlist operations.
     */
    private static final String EXTRA_FILENAME =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent sets this to 0, which turns off the staleness check; an intent without this
     * extra gets a 24 hour limit in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids for the string arrays passed to the expander; any that are missing from the
     * intent are read as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; the playlist is then written with
     * savePlaylist after a successful expansion.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status values. These values are broadcasted back to the component
     * defining an intent.
     */
    private static final String EXTRA_STATUS =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Mirrors the last value passed to setStatus; broadcastError copies it into EXTRA_STATUS, so
     * setStatus must run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this store's
     * state to CANCELLED while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The currently loaded/saved playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Needed for broadcasting intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flag set if stop is requested.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1604573950_38dbf0cbe4_PlaylistManager() {
        super("Audioplayer_1604573950_38dbf0cbe4_PlaylistManager");
    }

    /**
     * Creates an Intent for load operations.
     *
     * @param context - the calling context
     * @param filename - the name of the file
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the zero max age means the file is loaded however
        // old its timestamp is.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1604573950_38dbf0cbe4_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Static methods.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives a single service instance; a later save action writes
        // whatever is stored here.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it still answers after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);

        return (state == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);

        return (state == PlaylistStatus.LOADING
                || state == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);

        return (state == PlaylistStatus.SAVING
                || state == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Load the playlist found in the file <code>filename</code>. The maximum
     * age determines if the playlist will be ignored if its age exceeds
     * <code>maxAgeMillisecs</code>. Set
     * <code>maxAgeMillisecs</code> to 0 in case you do not need the playlist
     * ignored due to age.
     *
     * @param filename - the name of the file
     * @param maxAgeMillisecs - the maximum age in milli-seconds
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The store opens the file first. Only if it is neither cancelled nor failed is the
        // timestamp age checked and the playlist read. Example: maxAge 86,400,000 (24 h) and a
        // timestamp 25 h old give an age of 90,000,000, so the status is STALE and null is
        // returned. A timestamp in the future gives a negative age, which is also STALE. Null is
        // returned on every path except FRESH.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        
        if (playlistStore != null) {
            try {
                // Taken before open, so the age is measured from the moment this load began.
                long currentTimeMillisecs = System.currentTimeMillis();

                playlistStore.open(this, filename);

                // If the store reports cancelled or failed without throwing, null is returned. A
                // failed store sets ERROR_LOADING; a cancelled one is reported by the caller.
                if (playlistStore.isCancelled() == false
                        && playlistStore.hasFailed() == false) {
                    long playlistAgeMillisecs =
                            currentTimeMillisecs - playlistStore.timestamp;

                    if (maxAgeMillisecs > 0
                            && (playlistAgeMillisecs < 0
                            || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only when fresh, and AudioService is told before
                        // onHandleIntent sends the PLAYLIST_LOADED broadcast.
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Return the status of the last playlist operation performed.
     *
     * @param contextWrapper - the context wrapper providing the context
     *        to read the shared preferences file from
     * @return the status value
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key has never been written; a stored value is turned back into
        // the enum by its name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the prefix associated with PlaylistManager.
     */
    public static String getPrefix() {
        return "com.qualevan.ikatancintaoffline.donate.Audioplayer_1604573950_38dbf0cbe4.PlaylistManager.";
    }

    /**
     * Store the <code>playlist</code> in the <code>filename</code>.
     *
     * @param playlist - the playlist to be stored
     * @param filename - the file name to write to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename is rejected with ERROR_SAVING, and
        // the error broadcast carries the filename even when it is null or empty.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the write keeps onDestroy from cancelling the store while the file
        // is being written.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);
        
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast an error.
     *
     * @param filename - the file the error applies to
     * @param playlistId - id of a playlist if an error applies to a playlist
     */
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell errors apart by the EXTRA_STATUS value; the filename and playlist id
        // extras are added only when they are not null.
        Intent intent = new Intent();
        intent.setAction(getPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the status.
     *
     * @param status - the status value
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preferences file are both updated, so the broadcasts and the static
        // query helpers agree on the current status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast the status of the saved playlist.
     *
     * @param filename - the file holding the stored playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix()
                + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Store the current status in a shared preferences file.
     *
     * @param key - the key for the status value
     * @param status - the status value
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Called when the service is initially created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every onHandleIntent call runs after onCreate, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is being removed.
     */
    @Override
    public void onDestroy() {
        // The store is cancelled only when no save is in progress, so a write that has started is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isStarted()
                || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }

        if (expander != null
                && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an intent call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Playlist newPlaylist = null;

        if (intent == null) {
            return;
        }
        else
            action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole attempt.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra
                    (EXTRA_MAX_AGE_MILLISECS,
                            24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // The cancel check runs after the load: even a playlist that was read successfully is
            // dropped, and currentPlaylist keeps its old value.
            if (cancelRequested
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A loaded playlist becomes currentPlaylist before the broadcast, so receivers that
            // call getCurrentPlaylist get the new one.
            if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getPrefix()
                                + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
            }
            else {
                // Sent when the load returned null without being cancelled.
                Intent resultIntent = new Intent();
                resultIntent.setAction(getPrefix()
                        + "broadcast.PLAYLIST_NOT_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers read the reason for the failure from this extra: STALE, NOT_FOUND
                // or ERROR_LOADING.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            }


        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Local snapshot, so a setCurrentPlaylist call made during the expansion cannot change
            // the source halfway through.
            Playlist pl = currentPlaylist;

            if (pl != null) {
                String plid = pl.id;
                int filesResId = intent.getIntExtra
                        (EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra
                        (EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra
                        (EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra
                        (EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this test; if saving is then requested, savePlaylist
                // rejects the null name and the final status becomes ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Checked before any resources are read, so a cancel that arrived first skips the
                // expansion entirely.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else if (pl != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source id and title, and the lines below copy the
                        // description, category, author and artwork, so the built playlist keeps
                        // the source's metadata.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);

                        if (expander != null) {
                            // Get the expander data.
                            String[] files = resources.
                                    getStringArray(filesResId);
                            String[] titles = resources.
                                    getStringArray(titlesResId);
                            String[] descriptions = resources.
                                    getStringArray(descriptionsResId);
                            String[] trackTypes = resources.
                                    getStringArray(trackTypesResId);

                            // Expand the playlist.
                            expander.description = pl.description;
                            expander.category = pl.category;
                            expander.author = pl.author;
                            expander.artwork = pl.artwork;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types; build() gives the playlist that replaces
                            // currentPlaylist.
                            newPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expansion discards the result, and currentPlaylist
                // stays the unexpanded source.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist pl, not the newly built one.
                    AudioService.notifyPlaylistExpanded(pl);

                if (newPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, for the same reason as in the load
                        // branch.
                        currentPlaylist = newPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // savePlaylist overwrites the status, so after a successful save the stored
                    // status is SAVED rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plid);
                }
            }
            else {
                // Reached when no playlist has been loaded or set, so the error broadcast carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING again,
            // or ERROR_SAVING on bad input.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(
                    EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can mark the store and
        // expander cancelled while the worker thread is still inside a job. cancelRequested is
        // never set back to false, so any load or expand this instance handles afterwards is
        // reported as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued; when its turn comes in onHandleIntent,
        // nothing is done.
        return super.onStartCommand(intent, flags, startId);
    }
}
