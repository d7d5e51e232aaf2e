/*
 * Runs playlist loading, expanding and saving one request at a time on the background thread of an
 * IntentService, and reports each outcome to local broadcast receivers. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isExpanding and loadStatus queries can read progress from other components. A loaded
 * or expanded playlist is stored in the static currentPlaylist just before its broadcast goes out,
 * and EXPAND and SAVE then work on that shared value. A CANCEL intent is caught in onStartCommand,
 * before it is queued, and sets flags that the worker thread checks between steps.
 */
package com.mivorio.dev920356.app1061173;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio619096_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions share ACTION_PREFIX, so a receiver can match every outcome by this prefix,
     * which getActionPrefix exposes.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio619096." part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev920356.app1061173.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Each of these extras holds an array resource id for EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Set in onCreate, so it is ready before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Volatile because the main thread reads it in onDestroy while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The preferences file name is ACTION_PREFIX without its trailing period.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);  // strip trailing period
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * One field serves both loading and saving, so it holds whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives one service instance and can be read through getCurrentPlaylist; the
     * broadcast methods assign it.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service instance.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Uses commit, which writes synchronously, so the new status is stored before any broadcast
     * that follows it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together, so status.name() in a later
     * broadcast matches what loadStatus returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREFS_KEY_STATUS, s);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio619096_PlaylistManager() {
        super("Audio619096_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Last-ditch attempt to stop local playlist loader.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles all playlist operations (load, expand, save):
     * If LOAD: load playlist from file and broadcast the result
     * If EXPAND: expand the current playlist from resource arrays and optionally save it
     * If SAVE: save the current playlist
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its in-progress status first, so the static queries report activity
        // while the work runs.
        if (intent != null) {
            String actionStr = intent.getAction();
            if (ACTION_LOAD.equals(actionStr)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or missing filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If not cancelled, broadcast playlist to UI thread.
                if (!cancelled && ((loader == null) || !loader.isCancelled())
                    && ((expander == null) || !expander.isCancelled())) {
                    // A null playlist carries the reason loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, in the STATUS extra.
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcast.sendBroadcast(notLoadedIntent);
                    } else {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(actionStr)) {
                // Expand current playlist, optionally saving it afterwards.
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one the branch ends with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                Playlist xPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding happens only when the caller asks for it and the
                    // filename is not empty; a null filename still passes this test and is
                    // rejected later in savePlaylist.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays come from resource ids in the intent; a missing
                                // id stays 0.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set up playlist components from existing playlist.
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.artwork = playlist.artwork;
                                xPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because onStartCommand may cancel the expander while it
                    // is building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (xPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist. It becomes current in
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(xPlaylist);

                        // Set current playlist and broadcast it.
                        if (xPlaylist != null) {
                            broadcastPlaylistExpanded(xPlaylist);
                        }

                        // Saving runs on the same worker thread, so SAVED or ERROR_SAVING replaces
                        // EXPANDED and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(xPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(actionStr)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(actionStr)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // operation instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Try to cancel loading/expanding/saving process but can't guarantee success.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // CANCEL intents still pass to super and get queued, but onHandleIntent does nothing
            // for them.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast that has no playlist id.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create a saver for the playlist.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

            return;

        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is assigned before sending, so a receiver that calls getCurrentPlaylist
        // gets this playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        String playlistId = null;
        if (playlist != null) {
            playlistId = playlist.id;
        }
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;

        String playlistId = null;
        if (playlist != null) {
            playlistId = playlist.id;
        }
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra takes its value from the field, so callers call setStatus before this
        // method to report the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before load, so a slow read does not make the file look older.
            long dateNow = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled or failed load returns null early; for a cancel, onHandleIntent then
            // reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            // Playlist is stale if it is older than maxAgeMillis; a maxAgeMillis of 0 or less disables the check.
            long fileAge = dateNow - loader.timestamp;
            // With the default one-day limit of 86400000 ms, a file stamped 25 hours ago has
            // fileAge 90000000, which is more than the limit, so the status is STALE and the
            // method returns null. A timestamp in the future gives a negative age, which is also
            // stale.
            if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // Only a fresh file is read, and AudioService hears of it before the loaded
                // broadcast goes out from onHandleIntent.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE then work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static  Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio619096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0 here, the product below is 0, and loadPlaylist skips the age check, so any
        // readable file counts as fresh.
        long maxAgeSeconds = 0L;  // 0 means never expire in filesystem cache.
        long maxAgeMilliseconds = maxAgeSeconds * 60 * 1000;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);

        return intent;
    }
}
