/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a status both in a field and
 * in private SharedPreferences, so other components can poll it through the static read helpers. A
 * loaded or expanded playlist is kept in a static field that outlives service instances, and
 * expand and save act on whatever that field holds, so a load or setCurrentPlaylist must come
 * first. Cancel intents are handled early in onStartCommand on the main thread, which flags the
 * running store or expander while queued work is still in progress.
 */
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

public class Audioplayer_1604573944_480244a9e6_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of all four actions and all five broadcast names below; getActionPrefix hands
	 * it to callers.
	 */
	private static String ACTION_PREFIX = "com.qualevan.ikatancintaoffline.donate.Audioplayer_1604573944_480244a9e6.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String EXTRA_FILENAME = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.STATUS";
	
	/**
	 * In a load, a value of zero or less turns off the age check; if the extra is absent,
	 * DEFAULT_MAX_AGE_MILLISECS applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualevan.ikatancintaoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Computed in int arithmetic; 86,400,000 fits in an int and is then widened to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Set by a cancel and never cleared in this instance, so any later load or expand handled by
	 * the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the persisted status; broadcastError and PLAYLIST_NOT_LOADED read their EXTRA_STATUS
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist survives the service being destroyed between requests; the static
	 * accessors at the end share it.
	 */
	private static Playlist currentPlaylist;

	private static final String STATUS = "STATUS";
	
	private static final String PREFERENCES_FILE_NAME = "com.qualevan.ikatancintaoffline.donate.Audioplayer_1604573944_480244a9e6.PlaylistManager";
	
	public Audioplayer_1604573944_480244a9e6_PlaylistManager() {
		super("Audioplayer_1604573944_480244a9e6_PlaylistManager");
	}
	
	/**
	 * Puts a max age of 0, so a load started this way accepts the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1604573944_480244a9e6_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX ;
	}

 	/**
 	 * These helpers read the persisted status rather than the field, so any ContextWrapper can
 	 * query it without a running service instance.
 	 */
 	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusForReading = readStatus(context);
		return statusForReading == PlaylistStatus.LOADING || statusForReading == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusForReading = readStatus(context);
		return statusForReading == PlaylistStatus.SAVING || statusForReading == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; valueOf expects a name that saveStatus
	 * stored and throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS)) {
				result = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, and it is ready before any intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is writing is left to finish, while a loading store is marked cancelled; an
		// active expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isStarted() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist loadedPlaylist = null;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers that omit the extra get the 24-hour limit; createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive while loadPlaylist runs; if any of the three flags is
					// set, even a playlist that loaded completely is discarded.
					if (cancelled || 
							(fileStore != null && fileStore.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					// A null or empty filename counts as a load error; when the filename is null,
					// broadcastError leaves out EXTRA_FILENAME.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					// Broadcast PLAYLIST_LOADED
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, when the status
						// is FRESH.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast PLAYLIST_NOT_LOADED
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status holds NOT_FOUND, STALE or ERROR_LOADING, also when the store
					// failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = currentPlaylist;
				String oldPlaylistId = null;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = true;
				String filename = "";
				
				if (playlistToExpand != null) {
					oldPlaylistId = playlistToExpand.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save defaults to off when the extra is missing.
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns off saving; a null filename leaves it on, so
					// savePlaylist later reports ERROR_SAVING and broadcasts an error.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so that onStartCommand or
							// onDestroy can cancel it while expansion is running.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander inherits the base URL, new playlist id and default
								// track type from the playlist being expanded.
								expander.playlistItemBaseUrl = playlistToExpand.playlistItemBaseUrl;
								expander.newPlaylistId = playlistToExpand.newPlaylistId;
								expander.defaultTrackType = playlistToExpand.defaultTrackType;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;				
				}
				
				// Checked before anything is published, so a cancelled expansion never replaces
				// currentPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the playlist as it was before expansion,
					// because currentPlaylist is swapped only a few lines below.
					AudioService.notifyPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on the expanded playlist's id is used; error broadcasts above
						// carry the old id instead.
						currentPlaylist = playlistToExpand = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist moves the status through SAVING to SAVED, so a successful
						// expand followed by a save ends at SAVED, not EXPANDED.
						savePlaylist(playlistToExpand, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// If nothing has been loaded or set, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
			
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf the service is torn down and onDestroy runs its own cancellation;
				// the cancel intent still passes to super and is ignored in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
		// A fresh store per load replaces the field, so a cancel acts on the current operation.
		fileStore = new Playlist.PlaylistStore();

		Playlist result = null;

		if (fileStore != null) {
			try {
				long now = System.currentTimeMillis();
				fileStore.open(this, name);

				if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
					// For example, with a max age of 86,400,000 and a file stamped 90,000,000 ms
					// before now, fileAge exceeds the limit and the result is STALE with nothing
					// read; a timestamp in the future gives a negative age, which is also STALE
					// unless the max age is zero or less.
					long fileAge = now - fileStore.timestamp;
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						result = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean error = false;
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// The store is kept in the field while saving, and onDestroy does not cancel it while
			// the status is SAVING.
			fileStore = new Playlist.PlaylistStore(playlistToSave);
			if (fileStore == null)
				return;
			try {
				fileStore.write(this, filename);
				// SAVED is recorded before the broadcast so that receivers calling readStatus
				// already see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	/**
	 * Both copies are updated together, so the broadcasts and readStatus agree on the current
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = 
			getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefsEditor = pref.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the caller goes on to broadcast.
				prefsEditor.commit();
			}
		}
	}



	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets other code choose which playlist later expand and save requests act on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
