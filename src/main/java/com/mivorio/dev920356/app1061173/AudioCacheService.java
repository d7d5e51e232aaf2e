package com.mivorio.dev920356.app1061173;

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

/**
 * Loads and saves audio cache entries (via use of AudioCacheLoader and AudioCacheSaver services), and
 * controls all the other caching actions.
 *
 */

public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Static, so registered maps outlive a single service instance within the process. The next
     * instance's findCache can reuse a map instead of reloading it. Keys are playlist file names.
     * The map is created lazily on the first registerCache.
     */
    private static Map<String,AudioCacheMap> caches = null;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private String currentFile = "";
    private long lastSaveTime;
    private long lastChangeTime;
    private String savingFile;
    private String queuedFile = "";
    private String loadingFile;
    private Set<String> pendingDownloads;

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        /**
         * Called when a file was deleted (or attempted to be deleted) for an AudioCacheMap
         * @param key the entry's key
         * @param path path of file that was stored in the entry and no longer cached
         * @param success indicates whether file was deleted
         */
        public void onFileDeleted(String key, String path, boolean success) {
            // A successful delete is broadcast with the entry's key and its old path. A failure
            // goes out as an error for that key.
            if(success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    private PlaylistLoadTask.StatusListener statusListener;
    private PlaylistLoadTask.StatusListener cacheStatusListener = new PlaylistLoadTask.StatusListener() {
        /**
         * Indicates when the status changes for a cache item
         * @param file key of the cache item
         * @param status new cache status
         */
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            // Every status change of the current cache marks it dirty, and that drives
            // saveIfChanged.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev920356.app1061173.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev920356.app1061173.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            // notify listener if set
            if (statusListener != null) statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * Gets default size to use for new caches
     * @return size to use for new caches
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Moves the service to the foreground with the given notification
     * @param notification notification to use for service when it goes to foreground
     */
    private void startForegroundNotification(Notification notification) {
        // counts outstanding foreground requests
        activeDownloads++;
        // The progress updates in FileDownloaderReceiver reuse this notification id, so they
        // replace the foreground notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers an AudioCacheMap (that is not the current cache) with this service
     * @param file name of playlist file that cache map is associated with
     * @param c AudioCacheMap, or null to unregister
     */
    public static void registerCache(String file, AudioCacheMap c) {
        // Null or empty names are ignored. A null map unregisters the file.
        if(file != null && file.length() > 0) {
            if(caches == null) caches = new ConcurrentHashMap<>();
            if(caches != null) {
                if (c != null) caches.put(file, c);
                else caches.remove(file);
            }
        }
    }

    /**
     * Finds an AudioCacheMap for a given file that has been registered with this service
     * @param file name of playlist file that cache map is associated with
     * @return AudioCacheMap, or null if not found
     */
    public static AudioCacheMap findCache(String file) {
        AudioCacheMap result = null;
        if(file != null && file.length() > 0 && caches != null) {
            result = caches.get(file);
        }
        return result;
    }

    /**
     * Marks that a certain file cache was not found
     * @param context any Context object
     * @param file name of playlist file file that was not found
     */
    private static void markNotFound(Context context, String file) {
        if(file != null && file.length() > 0) {
            // Each flag is stored under "notfound_" followed by the file name.
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if(spe != null) {
                    spe.putBoolean("notfound_" + file, true);
                    // apply() writes to disk asynchronously, but isNotFound sees the new value at
                    // once.
                    spe.apply();
                }
            }
        }
    }

    /**
     * Starts saving a specific cache
     */
    private void startSaving(String file, AudioCacheMap c) {
        // A second save request for the file already being saved is ignored. savingFile is cleared
        // again on the saver's SAVED, CANCELLED or ERROR broadcast.
        if(file != null && file.length() > 0 && c != null && !file.equals(savingFile)) {
            Intent service = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so findCache(file) already returns this map.
            registerCache(file, c);
            service.putExtra("com.mivorio.dev920356.app1061173.extra.FILENAME", file);
            savingFile = file;
            // Under the platform rules on Android O and later, a service started this way must
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * Switches to use a different AudioCacheMap (based on whether that cache has already been loaded for the given playlist)
     * @param file name of playlist file that cache map is associated with
     * @param merge if true, current cache will be merged in to the one we switch to
     */
    private void switchCache(String file, boolean merge) {
        // With no registered map, a fresh empty map becomes current and is registered right away,
        // and a load is requested. The later LOADED broadcast calls switchCache again and adopts
        // whatever map is registered by then.
        AudioCacheMap existingCache = findCache(file);
        if(existingCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(file, cache);
            loadFile(file);
        }
        else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = cacheStatusListener;
            // Merge direction: the current cache's entries go into the existing map, which then
            // replaces it as current.
            if (merge && cache != null && existingCache != cache)
                existingCache.merge(cache);
            cache = existingCache;
        }
        currentFile = file;
    }

    /**
     * Indicates whether the "not found" flag is set for a given file
     * @param context any Context object
     * @param file name of playlist file file that was not found
     * @return true if "not found" flag is set for the given file
     */
    private static boolean isNotFound(Context context, String file) {
        boolean result = false;
        if(file != null && file.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sp != null) {
                result = sp.getBoolean("notfound_" + file, false);
            }
        }
        return result;
    }

    /**
     * Saves file cache if any changes have occurred since last save
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Sends a broadcast indicating a file was already in cache when it was attempted to be downloaded
     *
     * @param from uri of item that was downloaded
     * @param to path that item was downloaded to
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers and saves the cache of the currently loaded playlist
     */
    private void flushCurrent() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Whether there have been changes to the current cache since last save
     * @return true if there have been changes to the current cache since last save
     */
    private boolean hasChanged() {
        // Millisecond comparison. A change stamped 1000 and a save stamped 1000 count as
        // unchanged, while a change at 1001 counts as changed.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Gets a notification builder to show progress for downloads from this service
     *
     * @return notification builder to show progress for downloads from this service
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // The channel id must match the channel created in onCreate for Android O and later.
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
     * Starts saving a specific cache
     */
    private void saveCache(String file) {
        startSaving(file, cache);
    }

    private void addPendingDownload(String url) {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Starts loading a specific cache
     */
    void loadFile(String file) {
        // Repeat requests for the file already loading are ignored. loadingFile is cleared by the
        // loader's LOADED, CANCELLED, ERROR or FILE_NOT_FOUND handling.
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.mivorio.dev920356.app1061173.extra.FILENAME", file);
            loadingFile = file;
            startService(service);
            if (file.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * These updates are dropped once onDestroy has cleared the cache.
     */
    public void downloading(String url, int length) {
        if(cache != null) cache.setLength(url, length);
    }

    public void downloading(String url, int progress, CacheItem.CacheState status) {
        if(cache != null) cache.setProgress(url, progress, status);
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        if(cache != null) cache.setStatus(url, status);
    }

    /**
     * Sends a broadcast indicating a file for a given uri was downloaded to a given path
     *
     * @param from uri of item that was downloaded
     * @param to path that item was downloaded to
     */
    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating a file for a given uri is being downloaded to a given path
     *
     * @param from uri of item that is being downloaded
     * @param to path that item is being downloaded to
     */
    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the cached flag of the item for a given uri
     * @param url Uri of the item
     * @param cached new value of the flag
     */
    public void setCached(String url, boolean cached) {
        if(cache != null) cache.setCached(url, cached);
    }

    /**
     * Download a file for a given url if not already in cache
     * @param url item to download
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // already in progress
        if(isPending(url)) return true;

        if (cache != null && url != null && url.length() > 0) {
            // A cached entry counts only while its file still exists on disk. Otherwise it is
            // downloaded again to a newly created path.
            if (!overwrite && cache.isCached(url)) {
                String itemPath = cache.getPath(url);
                File f = new File(itemPath);
                if(f.exists()) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, itemPath);
                    return true;
                }
            }
            // Offline: returns false and leaves the item's status unchanged.
            if(ConnectivityHelper.isConnected()) {
                // Only a download that starts goes to the foreground; its end event leaves it. The
                // builder is shared, so the content text is reset here to drop the file name from
                // an earlier download.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(cache.getCacheDirectory());
                // The result is not checked. mkdirs also returns false when the directory already
                // exists.
                cacheDirectory.mkdirs();
                // The new path is stored first, so the TO_PATH extra below reads back the stored
                // value.
                String toPath = cache.createPath(url);
                cache.setPath(url, toPath);

                Intent fileDownloader = new Intent(this, FileDownloader.class);
                fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", url);
                fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH", cache.getPath(url));
                fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.ACCEPT_HEADER", "audio/*");
                fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", autoplay);
                fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT", autoplayIntent);
                fileDownloader.putExtra("com.mivorio.dev920356.app1061173.extra.OVERWRITE", false);

                // Sent to the downloader as the list of MIME types it should not accept.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");

                fileDownloader.putStringArrayListExtra("com.mivorio.dev920356.app1061173.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(fileDownloader);
                // Tracked as pending only after the downloader has been started. isPending at the
                // top of download() relies on this set.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the path in which downloaded and cached files will be stored
     * @return the path in which downloaded and cached files will be stored
     */
    public String getCacheDirectory() {
        // An empty string is returned when there is no cache.
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts loading a cache file to be merged into the current cache and deleted afterwards
     * @param file name of playlist file
     */
    public void mergeFile(String file) {
        // The file must be non-null. Files flagged not found, or equal to the current playlist,
        // are skipped. Nothing in this class clears the flag.
        if(file.length() > 0 && !isNotFound(this, file) && !file.equals(currentFile)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.mivorio.dev920356.app1061173.extra.FILENAME", file);
            service.putExtra("com.mivorio.dev920356.app1061173.extra.MERGE_AND_DELETE", true);

            startService(service);
        }
    }

    void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets a new playlist file path
     */
    public void setCurrentFile(String file) {
        // The file must be non-null. When a playlist was already current, it is registered and
        // saved, then replaced without merging. When none was set, entries gathered so far are
        // merged into the new playlist's cache.
        if (file.length() > 0) {
            if (cache != null) {
                // Re-selecting the current playlist is a no-op and triggers no reload.
                if (file.equals(currentFile)) return;
                if (currentFile != null && currentFile.length() > 0) {
                    flushCurrent();
                    switchCache(file, false);
                } else {
                    switchCache(file, true);
                }
            } else {
                switchCache(file, false);
            }
        }
    }

    boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    public boolean download(String url) {
        return download(url, false, false, null);
    }

    public void cancelDownload(String url) {
        if(cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            // Cancellation is only requested for queued or running downloads. The foreground
            // counter drops later, when the downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev920356.app1061173.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", url);
                i.putExtra("com.mivorio.dev920356.app1061173.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev920356.app1061173.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Returns false when offline, when the cache is missing or when the url is empty. Returns true
     * whenever the entry is cached, even if its path is empty and nothing is done.
     */
    public boolean deleteDownload(final String url) {
        if(cache == null || url == null || url.length() <= 0 || !ConnectivityHelper.isConnected()) return false;

        if(cache.isCached(url)) {
            final String path = cache.getPath(url);
            if(path != null && path.length() > 0) {
                File f = new File(path);
                if(f.exists()) {
                    // Deletion finishes asynchronously. Flags are cleared in the callback only on
                    // success, and a failure is reported with the url as key.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        /**
                         * Handle actions after files are deleted
                         * @param success if true, all files were deleted, otherwise one or more files could not be deleted
                         */
                        @Override
                        public void onDeleted(boolean success) {
                            if(success) {
                                cache.setCached(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastError(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // The file is already gone, so the flags are cleared at once without a delete
                    // task.
                    cache.setCached(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gets an item in the cache
     *
     * @return item in the cache
     */
    public CacheItem getItem(String url) {
        // With no cache, an empty item is returned instead of null.
        return (cache != null) ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * Keeps the playback position of an item
     * @param url Uri of the item
     * @param position playback position in milliseconds
     */
    public void setPlaybackPosition(String url, int position) {
        if(cache != null) cache.setPlaybackPosition(url, position);
    }

    public boolean hasItem(String url) {
        return (cache != null) && cache.contains(url);
    }

    /**
     * Returns true if item is cached
     * @param url Uri associated with given file path
     * @return true if item is cached
     */
    public boolean isCached(String url) {
        return (cache != null) && cache.isCached(url);
    }

    /**
     * Gets the current (most likely) path to a file for a given uri
     * @param url Uri associated with given file path
     * @return the current (most likely) path to a file for a given uri
     */
    public String getPath(String url) {
        return (cache != null) ? cache.getPath(url) : "";
    }

    /**
     * Gets the current (most likely) url associated with a given file path
     * @param path to a file for a given uri
     * @return the current (most likely) url associated with a given file path
     */
    public String getUrl(String path) {
        return (cache != null) ? cache.getUrl(path) : "";
    }

    /**
     * Sends a broadcast indicating a file was successfully loaded
     * @param file file that was loaded
     */
    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating a file was successfully saved
     * @param file file that was saved
     */
    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast indicating file load or save was cancelled
     */
    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev920356.app1061173.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when clients bind
     * @param intent intent used to bind
     * @return binder for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel (Android O+) and registers the receivers
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityHelper.init(this);
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance gives a silent, non-vibrating progress notification. Creating a
            // channel that already exists does not change its user-visible settings.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is never kept as the live cache. It is replaced by a fresh map.
        if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // The field initializer does not attach the status listener, so it is attached here.
        cache.statusListener = cacheStatusListener;

        if(downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if(saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev920356.app1061173.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev920356.app1061173.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev920356.app1061173.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // A new receiver starts with no save in flight, so the next startSaving is not
                // blocked.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Same reset for loads, so loadFile is not blocked by an earlier marker.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev920356.app1061173.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev920356.app1061173.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev920356.app1061173.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Called on destroy to release any resources
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are unregistered and savingFile is cleared before this save. Clearing
        // savingFile keeps startSaving from skipping the file as "already saving". Because the
        // saver receiver is already gone, this instance never sees the SAVED reply, so
        // lastSaveTime is not updated here.
        saveIfChanged();

        // The map stays reachable through the static caches registry after this service is gone.
        // Its listeners are detached so later changes don't call back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called for every command that is started on the service (if called while already started, otherwise
     * onCreate is called first)
     * @param intent command with parameters (such as the intent to start)
     * @param flags e.g. START_FLAG_REDELIVERY if delivery is being retried after a crash
     * @param startId id of the start request (for stopping this particular request)
     * @return the value to return from onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The intent and its action must be non-null. Unknown actions fall through to the return.
        if(action.equals("com.mivorio.dev920356.app1061173.AudioCache.action.START")) {
            // nothing needed here
        } else if(action.equals("com.mivorio.dev920356.app1061173.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
            // if no file specified, saves to current file
            if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) file = currentFile;
            if(intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.ONLY_IF_CHANGED", false)) {
                // if we're only saving changes, make sure changes occurred
                if(hasChanged()) saveCache(file);
            }
            else saveCache(file);
        } else if(action.equals("com.mivorio.dev920356.app1061173.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
            // if no file specified, loads the current file
            if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) file = currentFile;
            loadFile(file);
        } else if(action.equals("com.mivorio.dev920356.app1061173.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.mivorio.dev920356.app1061173.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI");
            deleteDownload(from);
        }

        // we don't want the service to automatically restart
        return Service.START_NOT_STICKY;
    }

    /**
     * Called for the service when the task is removed (such as when the user clears it from
     * recent apps)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // always want onRebind called on this
        return true;
    }

    /**
     * Handles broadcasts relating to FileDownloader events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.AUDIO_CACHE_FILENAME");
            // The broadcast carries the playlist file the download was started under. A download
            // started for another playlist still updates the current cache when the current cache
            // also holds that url.
            boolean isCurrentFile = file != null && file.equals(currentFile);
            if ("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFile || cache.contains(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFile || cache.contains(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH");
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", false);
                        if(autoplay) {
                            // The autoplay intent is fired before the DOWNLOADED broadcast. A
                            // PendingIntent cancelled by its owner is skipped silently.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // The foreground counter only drops for downloads that belong to the
                        // current playlist or are still tracked as pending. This keeps broadcasts
                        // for foreign or already-finished downloads from changing it.
                        boolean countsDownload = isCurrentFile || isPending(from);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            // An emptied set goes back to null. isPending treats null as "nothing
                            // pending", and addPendingDownload recreates the set on demand.
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        if(countsDownload) {
                            activeDownloads--;
                            // When the last counted download ends, changes are saved before the
                            // service leaves the foreground. The clamp to zero means extra end
                            // events can never push the counter negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads for a playlist that is not currently loaded are stored by AudioCacheUpdater
                    if(!isCurrentFile) {
                        String downloadedPath = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH");
                        if (file != null && file.length() > 0 && from.length() > 0 && downloadedPath != null && downloadedPath.length() > 0) {
                            Intent updater = new Intent("com.mivorio.dev920356.app1061173.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras from the downloader broadcast are forwarded, including
                            // AUTOPLAY and AUTOPLAY_INTENT. The three keys below then overwrite
                            // any same-named values.
                            if (intent != null) updater.putExtras(intent.getExtras());
                            updater.putExtra("com.mivorio.dev920356.app1061173.extra.AUDIO_CACHE_FILENAME", file);
                            updater.putExtra("com.mivorio.dev920356.app1061173.extra.KEY", from);
                            updater.putExtra("com.mivorio.dev920356.app1061173.extra.PATH", downloadedPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            if ("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFile || cache.contains(from)) {
                        long bytesRead = intent.getLongExtra("com.mivorio.dev920356.app1061173.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.mivorio.dev920356.app1061173.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.TO_PATH");

                        String name = "";

                        if (to != null) {
                            name = to;
                            // The file name is taken after the last '/', or after the last '\' if
                            // there is no '/'. Example: "/data/cache/track01.mp3" becomes
                            // "track01.mp3".
                            int pos = name.lastIndexOf('/');
                            if (pos < 0) pos = name.lastIndexOf('\\');
                            if (pos >= 0) name = name.substring(pos + 1);
                        }

                        // Both byte counts default to 0 when missing. They are cast to int, so
                        // they are exact only below 2^31 bytes.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalSize, (int) bytesRead, false).build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFile || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                        boolean countsDownload = isCurrentFile || isPending(from);
                        if(countsDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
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
            if ("com.mivorio.dev920356.app1061173.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(isCurrentFile || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.CacheState.ERROR);
                        String msg = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev920356.app1061173.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE", msg);
                            errorIntent.putExtra("com.mivorio.dev920356.app1061173.extra.FILE", from);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else broadcastError();
                        boolean countsDownload = isCurrentFile || isPending(from);
                        if(countsDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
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
     * Handles broadcasts relating to AudioCacheSaver events
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
                // Only replies for the file currently being saved count. lastSaveTime moves only
                // on success, so a cancelled or failed save leaves hasChanged() true.
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    // A playlist queued while a save was running is loaded only after that save
                    // finishes, is cancelled or fails.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev920356.app1061173.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev920356.app1061173.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts relating to AudioCacheLoader events
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge-and-delete flow: the map registered under the loaded file absorbs the
                    // current cache and becomes the current cache under currentFile. The source
                    // file is then deleted, flagged not found and unregistered, so it is never
                    // merged again.
                    if (intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.MERGE_AND_DELETE", false)) {
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap merge = findCache(file);
                            if (merge != null) {
                                // listeners are pointed at this service
                                merge.deleteListener = deleteListener;
                                merge.statusListener = cacheStatusListener;
                                if (merge != cache && cache != null) {
                                    merge.merge(cache);
                                }
                                cache = merge;
                                registerCache(currentFile, cache);

                                // The cache file lives in the app's private files directory, the
                                // location getFileStreamPath resolves names against.
                                File f = getFileStreamPath(file);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        /**
                                         * Handle actions after files are deleted
                                         * @param success if true, all files were deleted, otherwise one or more files could not be deleted
                                         */
                                        @Override
                                        public void onDeleted(boolean success) {}
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);
                                // Unregistered after the merge, so findCache no longer returns the
                                // consumed map.
                                if (file != null && file.length() > 0 && caches != null)
                                    caches.remove(file);
                                // Marks a change so hasChanged() is true and the merged result is
                                // written under the current playlist on the next save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still the current playlist.
                        // At that point switchCache finds the registered map and merges the
                        // current entries into it.
                        if (file.equals(currentFile)) {
                            switchCache(file, true);
                            if (file.equals(queuedFile)) queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = ""; // done loading
                        }
                    }
                }
            }
            if ("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
                // A missing merge source is only flagged, so mergeFile won't try it again. No
                // error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.FILENAME");
                // Loader errors during a merge are not reported. Only errors for the file being
                // loaded normally reach listeners.
                if (!intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.KEY");
                if (from != null && from.length() > 0) {
                    String downloadedFile = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only downloads still pending lower the
                    // foreground counter.
                    if(isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, downloadedFile);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(from, downloadedFile);
                }
            }

            if ("com.mivorio.dev920356.app1061173.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.KEY");
                if(from != null && from.length() > 0) {
                    if(isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

            if ("com.mivorio.dev920356.app1061173.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.KEY");
                if(from != null && from.length() > 0) {
                    if(isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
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
