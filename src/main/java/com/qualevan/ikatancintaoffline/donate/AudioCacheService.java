/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, downloads audio
 * into it through a FileDownloader service, and reports status, progress, deletions and errors to
 * the app as local broadcasts. Helper services (AudioCacheLoader, AudioCacheSaver, FileDownloader,
 * AudioCacheUpdater) are started with intents, and their results come back as local broadcasts to
 * the four inner receivers that onCreate registers and onDestroy removes. A static registry maps
 * each cache filename to its map, so the helpers and later service instances can reach it. The
 * instance fields tie the flow together: pendingKeys and activeDownloads decide when the
 * foreground download notification goes away, and lastChangeTime and lastSaveTime decide when the
 * current map is written back to its file.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheService {
    /**
     * Static registry of maps keyed by cache filename, shared by every instance of the service.
     * registerCache creates it on first use and getCache reads it, so it stays null until
     * something is registered. It is a ConcurrentHashMap, so it can also be read from threads
     * other than the main one.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private CacheService.StatusListener listener;
    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime,
     * which makes hasUnsavedChanges true, then goes out as a STATUS_CHANGE broadcast, and is
     * passed on to listener when one is set.
     */
    private CacheService.StatusListener statusListener = (final String cacheKey, final CacheItem.CacheStatus status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChanged(cacheKey, status);
        if (listener != null) {
            listener.onStatusChanged(cacheKey, status);
        }
    };

    /**
     * Fetched in onCreate and used by the progress handler to replace the foreground notification
     * in place.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and kept, so each progress update changes and
     * rebuilds the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A save is due only while a change is newer than the last save. lastSaveTime is set only when
     * the saver reports SAVED for savingFilename, to the time that save was started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Copied into lastSaveTime when the matching SAVED broadcast arrives. Changes made while the
     * save runs therefore stay unsaved: a save started at 1000 and a change at 1005 give
     * lastSaveTime 1000, and 1005 > 1000 keeps a save due.
     */
    private long saveStartTime;

    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaving ignores a
     * second request for this same name, and the saver receiver drops any result whose filename
     * differs from it, then clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the cache file whose plain load is in flight, or "". startLoading skips a repeat
     * request for it, and the loader receiver only reports CANCELLED, FILE_NOT_FOUND and ERROR for
     * this name.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name the current cacheMap belongs to. It stays "" until setCurrentFile is first called, and
     * it is sent with every download so results can be routed back to the right map.
     */
    private String currentFilename = "";
    /**
     * A filename to load once the running save ends. Each saver outcome starts loading it, and
     * startLoading clears it once that file's load has begun.
     */
    private String queuedFilename = "";
    /**
     * URIs whose download is in flight. addPending creates the set lazily and the receivers set it
     * back to null when it empties, so null means nothing is pending, which isPending allows for.
     */
    private Set<String> pendingKeys;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of foreground holds. startForegroundNotification adds one for each download call
     * whose URI was not already pending. stopForegroundNotification and the finished, cancelled
     * and error handlers remove one and never let it drop below zero. At zero the foreground
     * notification is removed.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map this service uses, so a deletion done by the map itself becomes a DELETED
     * broadcast or a localized ERROR broadcast that names the path.
     */
    private AudioCacheMap.DeletionListener deletionListener = (final String key, final String path, final boolean success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The initial map has no status listener yet. onCreate attaches statusListener before any work
     * is done.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deletionListener);

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Every map built by this class gets its size argument from here, so all of them are created
     * alike.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Sets a "notfound_" + filename flag in the service's private preferences, which are named
     * after the class's simple name. preload reads this flag and stops loading that file again. A
     * null or empty name writes nothing, and apply stores the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + filename;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under filename first, so getCache(filename) returns it, then starts
     * AudioCacheSaver as a foreground service. A new request for the file already being saved is
     * ignored. A different filename takes over savingFilename and saveStartTime, so a later result
     * for the earlier file no longer matches and is dropped.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                saverIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Makes the map for filename current. If none is registered, a fresh empty map is registered
     * at once and a load is started. When the loader reports LOADED for the current name, this
     * method runs again with merge set and takes whatever map is registered by then. If a map
     * already exists, it gets this service's listeners, and with merge set it receives the
     * previous map through merge before replacing it.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getCache(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deletionListener);
            cacheMap.statusListener = statusListener;
            // Registering the placeholder before the load starts means getCache returns a map for
            // this name right away, and the LOADED handler can compare it against the map the
            // registry holds afterwards.
            registerCache(filename, cacheMap);
            startLoading(filename);
        } else {
            newMap.deletionListener = deletionListener;
            newMap.statusListener = statusListener;

            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }

            cacheMap = newMap;
        }

        currentFilename = filename;
    }

    /**
     * Starts a save of the current map under currentFilename only when a change is newer than the
     * last completed save. startSaving ignores an empty currentFilename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the URI is already cached and its file still
     * exists, with the same FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI", fromUri);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the start of the save
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The "audio_cache" channel it posts to is created in onCreate on Android O and later.
     * setOnlyAlertOnce stops the many progress rebuilds from alerting again, and setOngoing keeps
     * the notification from being swiped away during downloads.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the current map, whichever filename is given, so the name decides only which
     * file the map is registered and written under.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * ArraySet keeps one entry per URI, so a URI added both by download and by the DOWNLOADING
     * broadcast is counted once.
     */
    private void addPending(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }

        pendingKeys.add(key);
    }

    /**
     * A null map removes the entry for filename rather than storing null, which a
     * ConcurrentHashMap would not accept. A null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }

            }
        }
    }

    /**
     * Starts AudioCacheLoader as an ordinary service with only the filename, so the result counts
     * as a plain load rather than a merge. Starting the queued file here also clears the queue, so
     * the saver receiver does not load it a second time.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);

                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * no map is stored under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }

        return result;
    }

    /**
     * Each of the set methods here forwards to the current map and does nothing once onDestroy has
     * cleared it. A resulting status change reaches statusListener through the map.
     */
    @Override
    public final void setProgress(String uri, int bytesRead) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, bytesRead);
        }
    }

    @Override
    public final void setProgressWithStatus(String uri, int bytesRead, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(uri, bytesRead, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the other item broadcasts, so one receiver can
     * read any of them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI", fromUri);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setCompleted(String uri, boolean completed) {
        if (cacheMap != null) {
            cacheMap.setCompleted(uri, completed);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false when there is no map, the URI is empty or the network
     * is down. Only a started download keeps the foreground hold it took, and the finished,
     * cancelled or error broadcast for that URI releases it later.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result;

        // A repeat request while the download runs returns early, before the notification, so it
        // takes no second hold.
        if (isPending(uri)) {
            result = true;
        } else {
            // The foreground notification is raised before any check; a download that is not
            // started takes it down again.
            Notification notification = getNotificationBuilder().setContentText("").build();
            startForegroundNotification(notification);

            if (cacheMap != null && uri != null && uri.length() > 0) {
                String toPath;
                // With overwrite off, a cached entry whose file has gone from disk falls through
                // and is downloaded again under a newly generated name.
                if (!overwrite && cacheMap.isCached(uri)) {
                    String cachedPath = cacheMap.getFilePath(uri);
                    if (new File(cachedPath).exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(uri, cachedPath);
                        stopForegroundNotification();
                        return true;
                    }
                }

                if (NetworkUtil.isNetworkAvailable()) {
                    // QUEUED is set before the downloader starts, because cancelDownload only
                    // sends a cancel while the status is QUEUED or DOWNLOADING.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    File folder = new File(cacheMap.getDirectory());
                    // Creates the cache directory if it is missing, and ignores the result.
                    folder.mkdirs();
                    toPath = cacheMap.generateFileName(uri);
                    // The generated name is stored in the map first, and getFilePath then gives
                    // the full target path sent to the downloader.
                    cacheMap.setFileName(uri, toPath);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI", uri);
                    downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH", cacheMap.getFilePath(uri));
                    downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY", autoplay);

                    // The download is tagged with the cache file that asked for it.
                    // FileDownloaderReceiver compares this tag with currentFilename to decide
                    // whether the result belongs to the current map or must go to
                    // AudioCacheUpdater.
                    downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    long timestamp = System.currentTimeMillis();
                    downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.TIMESTAMP", timestamp);
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides, above, whether an existing cached copy may be reused.
                    downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.OVERWRITE", false);
                    ArrayList<String> denied = new ArrayList<>();
                    denied.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.qualevan.ikatancintaoffline.donate.extra.UNACCEPTABLE_MIME_TYPES", denied);
                    startService(downloaderIntent);
                    // Marked pending only after the downloader has been started, so every later
                    // call for this URI returns true early until a result clears it.
                    addPending(uri);

                    result = true;
                } else {
                    result = false;
                }

            } else {
                result = false;
            }
            if (!result) {
                stopForegroundNotification();
            }
        }

        return result;
    }

    /**
     * Returns "" after onDestroy, when there is no map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }

        return result;
    }

    /**
     * Every hold reuses the same notification id as the progress updates, so those updates replace
     * this notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes startForegroundNotification for a download that was not started.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        // The count is clamped at zero, so an extra release cannot leave it negative and keep the
        // next download's hold from reaching zero.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Sent by the deletion listener and by deleteCached once a file has been removed, with the
     * item's URI and the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI", fromUri);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. The loader
     * receiver then merges that file's entries into the current map and deletes the file. Files
     * flagged by markNotFound and the current file are skipped, so after a successful merge or a
     * FILE_NOT_FOUND later preloads of that name do nothing.
     */
    @Override
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            SharedPreferences settings = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                String notFoundKey = "notfound_" + filename;
                notFound = settings.getBoolean(notFoundKey, false);
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME", filename);
                loaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Carries no message and an empty FILE extra, so receivers can tell it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but adds the message and the item's URI.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe both for the lazily created set and for a null URI.
     */
    final boolean isPending(String uri) {
        return (pendingKeys != null && uri != null && pendingKeys.contains(uri));
    }

    /**
     * Downloads without overwrite and without autoplay.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED and DOWNLOADING items get a cancel request. The request is asynchronous: the
     * pending entry and the foreground hold are released when the downloader's CANCELLED broadcast
     * arrives, not here.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.qualevan.ikatancintaoffline.donate.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI", uri);
                long timestamp = System.currentTimeMillis();
                downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.TIMESTAMP", timestamp);
                downloaderIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns true whenever the current map has the URI as cached, even if its path is empty or
     * the deletion later fails. The real outcome arrives later as a DELETED or ERROR broadcast
     * from the deleter's callback. If the file is already gone, the entry is just reset to not
     * completed and READY, and nothing is broadcast.
     */
    @Override
    public final boolean deleteCached(String uri) {
        boolean result;

        if (cacheMap != null && uri != null && uri.length() > 0 && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(final boolean success) {
                            if (success) {
                                // On success, the entry is kept but marked not completed and
                                // READY, so the URI can be downloaded again.
                                cacheMap.setCompleted(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    cacheMap.setCompleted(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers never get null from this method.
     */
    @Override
    public final CacheItem getItem(String uri) {
        CacheItem result;

        if (cacheMap != null) {
            result = cacheMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * Each lookup below answers false or "" once onDestroy has cleared the map.
     */
    @Override
    public final boolean hasItem(String uri) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.hasItem(uri);
        }

        return result;
    }

    @Override
    public final boolean isCached(String uri) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(uri);
        }

        return result;
    }

    @Override
    public final String getFilePath(String uri) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getFilePath(uri);
        }

        return result;
    }

    @Override
    public final String getFileName(String uri) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getFileName(uri);
        }

        return result;
    }

    /**
     * Same name: nothing happens. From one named file to another: the old map is registered and a
     * save starts, then the new file's map is selected without merging, so the entries stay in
     * their own files. With no earlier name: the entries gathered before any file was set are
     * merged into the new file's map. After onDestroy, with no map, the file is just selected.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, cacheMap);
                    // The save must start before selectCache replaces cacheMap, because saveCache
                    // writes whatever map is current at the time of the call.
                    saveCache(currentFilename);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /**
     * Sent when a plain load of the current file or a preload merge completes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, but only when it was the one in flight.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status as its enum name.
     */
    void broadcastStatusChanged(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.STATUS", status.name());
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that it has started writing an item of the current map.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI", fromUri);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for the save that savingFilename was waiting on.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.qualevan.ikatancintaoffline.donate.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Clients that bind get a ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when a client binds again after
     * every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, makes sure a usable map exists, and registers one local
     * receiver each for the downloader, saver, loader and updater broadcasts. The null checks keep
     * a receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on, and a notification posted there needs one. Low
        // importance, no lights, no vibration, no badge and a secret lockscreen visibility keep
        // the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared static EMPTY map is replaced rather than given this service's listener, so
        // that listener is not attached to an instance other code may also hold.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deletionListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualevan.ikatancintaoffline.donate.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Set to "" so the equals checks in startSaving and the saver receiver compare
                // against a string rather than null.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Set to "" for the same reason, for startLoading and the loader receiver.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are removed first, and savingFilename is cleared along with the saver
     * receiver, so the saveIfChanged below is not skipped because of an earlier save. The results
     * of that final save are not heard by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can stay in the static registry after the service is gone, so its listeners are
        // removed to keep it from broadcasting through a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles one action per start intent. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when no filename extra is given, and if both are empty the helpers ignore the request. START
     * and SET_ITEM do nothing here. START_NOT_STICKY means the system does not restart the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.qualevan.ikatancintaoffline.donate.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.qualevan.ikatancintaoffline.donate.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only if hasUnsavedChanges is true.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.qualevan.ikatancintaoffline.donate.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals("com.qualevan.ikatancintaoffline.donate.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.qualevan.ikatancintaoffline.donate.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.qualevan.ikatancintaoffline.donate.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI");
            deleteCached(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /**
     * Applies the downloader's results to the current map. An event counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFilename. Other events touch the current map only if that
     * map already has the URI. A finished download for another cache file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isCurrent = false;
            String cacheFilename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFilename)) {
                isCurrent = true;
            }

            // The URI is marked pending here too, so a download begun by another caller, or before
            // a restart of this instance, is counted when it finishes.
            if ("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH");

                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(uri);
                        broadcastDownloading(uri, toPath);
                    }
                }
            }

            // This is a separate if, not an else-if, but an action equals only one constant, so at
            // most one branch runs.
            if ("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH");

                        cacheMap.setCompleted(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled is skipped without
                                    // error.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingKeys, which would
                        // otherwise make isPending false and keep the foreground hold from being
                        // released.
                        boolean isPending = (isCurrent || isPending(uri));

                        if (pendingKeys != null) {
                            pendingKeys.remove(uri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        broadcastDownloaded(uri, toPath);

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Once the last download ends, any changed map is saved before the
                                // foreground notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads made for another cache file are recorded in that file
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH");
                        // Runs only with a non-empty cache filename, URI and path, and also when
                        // the current map has the URI, so the entry is then marked in both places.
                        // The downloader's extras are copied over, including AUTOPLAY and
                        // AUTOPLAY_INTENT, which the updater receiver's SAVED handler reads.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                updaterIntent.putExtras(extras);
                            }
                            updaterIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.KEY", uri);
                            updaterIntent.putExtra("com.qualevan.ikatancintaoffline.donate.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        long bytesRead = intent.getLongExtra("com.qualevan.ikatancintaoffline.donate.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.qualevan.ikatancintaoffline.donate.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.TO_PATH");
                        // Shows only the last path segment, split on '/' or, failing that, '\\',
                        // so "/x/cache/a.mp3" becomes "a.mp3". A null path shows an empty line.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                fileName = toPath.substring(lastSlash + 1);
                            }
                        }
                        // The byte counts are cast to int for the notification's progress bar. A
                        // missing TOTAL_BYTES gives a maximum of 0.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) bytesRead, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        // CANCELLED is recorded for any match, but the pending entry and the
                        // foreground hold are released only for current or pending downloads, as
                        // with DOWNLOADED.
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrent || isPending(uri)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(uri);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.ERROR_MESSAGE");
                        // The downloader's own message is forwarded when one is given, and a bare
                        // ERROR broadcast is sent when it is not.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(uri)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(uri);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheUpdater, which records downloads in cache files other than
     * the current one. A key that is still pending here was not released by the downloader
     * receiver, for example because the current map had no entry for it. Its pending entry and
     * foreground hold are released here, and DOWNLOADED goes out either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.qualevan.ikatancintaoffline.donate.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        // isPending has just confirmed that the set is non-null and holds the key.
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results, but only for the file in savingFilename. A result for a
     * save that a newer startSaving replaced is dropped. Each outcome frees savingFilename and
     * starts any queued load, but only SAVED moves lastSaveTime, so after CANCELLED or ERROR the
     * changes still count as unsaved and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.qualevan.ikatancintaoffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The start time is recorded, not the finish time, so changes made during the
                    // save stay due.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results in two modes. For a preload (MERGE_AND_DELETE), the loaded
     * map is merged with the current one, becomes the current file's map, and the source file is
     * deleted and flagged. For a plain load, the result is applied only if the loaded name is
     * still current, and a load that finishes after the user moved to another file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean loaded = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newMap = AudioCacheService.getCache(filename);
                                if (newMap != null) {
                                    newMap.deletionListener = deletionListener;
                                    newMap.statusListener = statusListener;

                                    // merge is called on the loaded map with the current map as
                                    // its argument, and the loaded map then replaces the current
                                    // one under currentFilename. The other file's entries from now
                                    // on live in the current file's map.
                                    if (newMap != cacheMap && cacheMap != null) {
                                        newMap.merge(cacheMap);
                                    }

                                    cacheMap = newMap;
                                    AudioCacheService.registerCache(currentFilename, cacheMap);

                                    // The source file sits in the app's private files directory.
                                    // The deleter's result is ignored, and markNotFound stops
                                    // preload from loading that name again even if the deletion
                                    // failed.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onComplete(final boolean success) {
                                            }
                                        });
                                        deleter.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            // Removing the name from the registry leaves the
                                            // merged map reachable only through currentFilename.
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    loaded = true;
                                }
                            }
                        }

                        if (loaded) {
                            // The merge is stamped as a change, so the next saveIfChanged writes
                            // the merged map under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Picks the map now registered for this name. If it differs from the
                        // placeholder made when the load began, the placeholder, with anything
                        // added during the load, is handed to it through merge.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.qualevan.ikatancintaoffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.qualevan.ikatancintaoffline.donate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.qualevan.ikatancintaoffline.donate.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
