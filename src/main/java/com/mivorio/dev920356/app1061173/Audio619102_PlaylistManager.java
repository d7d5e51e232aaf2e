/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued Intent at
 * a time on its worker thread and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from
 * string-array resources with a Playlist.PlaylistExpander and may then call savePlaylist, and SAVE
 * calls savePlaylist on the current playlist. Every status change passes through setStatus, which
 * keeps the volatile field and a private SharedPreferences entry in step so the static readers can
 * check progress from any component. The static currentPlaylist is the hand-off between requests:
 * a successful load or expansion replaces it, and later saves and expansions read it. CANCEL is
 * acted on in onStartCommand before queueing, so it can reach an operation that is already
 * running.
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

import static com.mivorio.dev920356.app1061173.PlaylistStatus.*;

public class Audio619102_PlaylistManager extends IntentService {

    // Volatile as modified from and read by multiple threads
    volatile private PlaylistStatus status = UNKNOWN;
    /**
     * The loader and expander of the operation in progress are kept in fields so that
     * onStartCommand and onDestroy, which run on the main thread, can mark them cancelled while
     * the worker thread is using them.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before building,
     * so a set flag turns either request into its cancelled status.
     */
    volatile private boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist.
     * A successful LOAD or EXPAND replaces it, SAVE and EXPAND read it, and it stays null until
     * one of them succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    public Audio619102_PlaylistManager() {
        super("Audio619102_PlaylistManager");
    }

    /**
     * Reads the last status written by setStatus from the same preferences file, so callers see
     * progress without binding to the service. Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus statusRead = UNKNOWN;

        // Use shared preferences to hold the status of the playlist manager.
        // This is so that it can be read/written by components outside the
        // service and outside the activity lifecycle.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager", Context.MODE_PRIVATE);

        // Read the status of the playlist manager from the stored preferences
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored value is an enum constant name written by writeStatusPreference, so
            // valueOf maps it back to the constant.
            statusRead = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", UNKNOWN.name()));
        }

        return statusRead;

    }

    /**
     * Stores the constant's name under the given key. commit writes synchronously, so the new
     * status can be read as soon as setStatus returns.
     */
    private void writeStatusPreference(String key, PlaylistStatus value) {
        // Use shared preferences to hold the status of the playlist manager.
        // This is so that it can be read/written by components outside the
        // service and outside the activity lifecycle.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager", Context.MODE_PRIVATE);

        // Write to the status of the playlist manager
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD request. The service queues it behind any intents already pending, so the load
     * starts only after earlier work has finished.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(
                "com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.LOAD",
                null, context, Audio619102_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 disables the staleness check
        loadIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted status, so they report only the phase named at the last setStatus
     * call. Once an operation ends in a result status such as FRESH or SAVED, they return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method below relies on this being set here before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so an unfinished save is
        // not turned into a cancellation. Otherwise a pending or running load is cancelled.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.LOAD".equals(action)) {

                // Each branch sets its in-progress status first. The result status set later
                // replaces it, and broadcastError reports whatever status is current at that
                // moment.
                setStatus(LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any loader is created. When the
                // filename is null, the error broadcast carries ERROR_LOADING and no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Example: with the one-day default of 86400000 and a file stamped two days
                    // ago, the age is 172800000, which is over the limit, so this returns null and
                    // the status is STALE.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check if the load was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The cancelled status replaces whatever loadPlaylist set. A cancelled
                        // load is reported through the ERROR broadcast, not through
                        // PLAYLIST_NOT_LOADED.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist == null) {
                        // Reached when loadPlaylist returned null without a cancellation. The
                        // STATUS extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set in loadPlaylist.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.STATUS", status.name());
                        responseIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(responseIntent);

                    } else if (loadedPlaylist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published to currentPlaylist before the broadcast goes
                        // out, so a receiver that calls getCurrentPlaylist sees it. Only the id
                        // travels in the Intent.
                        currentPlaylist = loadedPlaylist;
                        responseIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", filename);
                        responseIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }

            } else if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(EXPANDING);

                // Take the current playlist
                Playlist playlist = currentPlaylist;
                Playlist updatedPlaylist = null;

                if (playlist != null) {

                    // Get the playlist id
                    String playlistId = playlist.id;

                    // Get the string array resource IDs for the files, titles, descriptions and track types
                    int filesResId = intent.getIntExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME");
                    // With a null filename the equals test still passes and the flag alone
                    // decides; savePlaylist then rejects the null name with ERROR_SAVING. An empty
                    // filename turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before this point ends the request without building
                    // anything, and the return skips the status handling below.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before building so a CANCEL
                            // arriving during setTracks or build can reach it. It starts from the
                            // current playlist's id and name and copies its album, artwork, artist
                            // and genre.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;

                                // The four arrays are handed over in matching order. The resulting
                                // playlist becomes current only after the checks below.
                                updatedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // Check if the expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expander takes priority even when build returned a playlist,
                        // so the result is dropped and currentPlaylist stays unchanged.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // Set the returned new playlist as the current one if not null, else set it as error
                    else if (updatedPlaylist != null) {
                        // EXPANDED is set before the broadcast and before any save. When saving is
                        // requested, the status then moves to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        setStatus(EXPANDED);

                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(updatedPlaylist);

                        // Broadcast the expanded playlist
                        if (updatedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = updatedPlaylist;
                            responseIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Saves updatedPlaylist directly, without reading currentPlaylist
                            // again, under the filename taken from the EXPAND intent.
                            savePlaylist(updatedPlaylist, filename);
                        }

                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand, and the
                    // error carries neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(SAVING);

                // Saves whatever currentPlaylist holds when this request is dequeued, which
                // includes the result of any LOAD or EXPAND queued before it.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);

            } else if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither fails nor is cancelled and the file is
     * fresh enough. Every other path returns null after setting a status that explains why. A
     * loaded playlist also goes to AudioService.onPlaylistLoaded before the caller publishes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request. A timestamp later than now gives a negative age, which also counts as
                // STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // A max age of 0 or less turns the check off, which is how the 0 from
                    // createLoadIntent skips it.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.read(this);
                        // Playlist successfully loaded
                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                    }
                } else if (loader.isFailed()) {
                    // A cancelled loader lands in neither branch, so the status stays LOADING and
                    // the caller's cancellation check reports it.
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist. The new loader replaces the
     * field, so a CANCEL during the save acts on it.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        // Check if there's something to save
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            // A null playlist or a null or empty filename fails with ERROR_SAVING, and the
            // filename is added to the error only when it is not null.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            // Ensure that the app knows it's saving
            setStatus(SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                // Shouldn't happen
            } else {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an IOException, and the saved
                    // broadcast follows, so receivers that read the status see SAVED.
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preference are written together so this instance's checks and the static
     * readers agree. It must run before broadcastError, which copies the field into the ERROR
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Use shared preferences to hold the status of the playlist manager.
        // This is so that it can be read/written by components outside the
        // service and outside the activity lifecycle.
        writeStatusPreference("STATUS", status);
    }

    /**
     * Sends one ERROR broadcast for every failure and cancellation. Receivers tell them apart by
     * the STATUS extra, and the filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {

        // The filename is the only payload, because the saved playlist is still available through
        // currentPlaylist.
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_SAVED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Runs on the main thread as each Intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL takes effect while an earlier request is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag, the loader state and the expander cancel each cover a different point
                // of a running request: before building, during a load, and during an expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of any loader or expander still pending or running.
                stopSelf();
            }
        }
        // super queues every Intent for the worker thread, including CANCEL, which has no work
        // left to do in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
