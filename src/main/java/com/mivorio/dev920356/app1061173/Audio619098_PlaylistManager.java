/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, handling
 * one queued intent at a time and reporting each outcome through local broadcasts. The playlist in
 * use is kept in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. Expansion builds a new playlist from four string-array resources on top of
 * that playlist, and may then save it. Each step records its progress both in the volatile status
 * field and in a private SharedPreferences entry, so other components can query it through
 * readStatus, isLoading, isExpanding and isSaving without binding. Cancel requests are handled in
 * onStartCommand on the main thread, which marks the loader and expander cancelled while the
 * worker thread is still busy.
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

public class Audio619098_PlaylistManager extends IntentService
{
    /**
     * Base for the action and broadcast names; extra keys use EXTRA_PREFIX, which lacks the
     * Audio619098 segment, so receivers must use the constants rather than build keys from this
     * prefix.
     */
    private static final String PREFIX =
        "com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the "STATUS" key written by saveStatus and
     * read by readStatus.
     */
    private static final String PREFERENCES_NAME =
        "com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager";

    private static final String EXTRA_PREFIX =
        "com.mivorio.dev920356.app1061173.PlaylistManager.extra.";

    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less makes loadPlaylist skip the age check; if the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries the PlaylistStatus as its name() string, not the enum itself.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with the package through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and stays true for the rest of this service instance, so every later
     * LOAD or EXPAND it handles reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; broadcasts read this field, while static callers read the
     * preference copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio619098_PlaylistManager()
    {
        // The name passed to super names the worker thread.
        super("Audio619098_PlaylistManager");
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio619098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist read the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the preference rather than the field, so it works without a service instance;
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status  = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /*
         * A save that is in progress is not interrupted.
         */
        if (status != PlaylistStatus.SAVING)
        {
            // Loader cancellation is done by setting its state, the same way onStartCommand does
            // it; the expander below is cancelled whatever the status.
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Wraps the playlist in a new loader and saves it; success gives SAVED plus a saved broadcast,
     * any failure gives ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename is rejected before any file work; a null
        // filename is then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before the save so isSaving and onDestroy see it while the write runs.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now points at the save loader, so onStartCommand and onDestroy act
            // on it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Any IOException from the write ends in ERROR_SAVING; the stack trace is only
                    // printed.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Stores the new status in the status field and in the preferences.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // Both copies are updated together so broadcasts and static readers agree.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Save the status specified by newStatus as a preference in preference storage.
     *
     * @param prefName The preference key.
     * @param newStatus The current status.
     */
    private void saveStatus(String prefName, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(prefName, newStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus already sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Read the current {@link PlaylistStatus} from a preference and return it.
     *
     * @param context Use this context.
     *
     * @return The stored {@link PlaylistStatus}, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
               // valueOf throws IllegalArgumentException for a string that is not a constant name;
               // saveStatus only ever writes name() values.
               status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the worker thread; intents are handled one after another in the order they
            // arrive.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns null unless it read a playlist.
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    /*
                     * If the service, the playlist loader or the playlist expander has been
                     * cancelled, the load is reported as cancelled.
                     */
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // The previous currentPlaylist is kept, and the error broadcast carries
                        // the filename.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (newPlaylist != null)
                    {
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            /*
                             * Note that we're setting the currentPlaylist variable before
                             * broadcasting.
                             */
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            // Delivery happens later on the main thread, so receivers can call
                            // getCurrentPlaylist and match it against EXTRA_PLAYLIST_ID.
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS tells why nothing was loaded, for example STALE when the
                        // file is older than the max age or NOT_FOUND when it is missing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

                // Taken once into a local so a setCurrentPlaylist call during expansion cannot
                // switch the source halfway through.
                final Playlist localPlaylist = currentPlaylist;
                if (localPlaylist != null)
                {
                    final String originalPlaylistID = localPlaylist.id;
                    // Callers must supply all four array resource IDs; a missing extra gives 0,
                    // which is not a valid resource ID for getStringArray.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a service already cancelled does
                    // no expansion work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    }
                    else if (localPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander gets the source playlist's id, name, artist, genre,
                            // album and artwork; only the tracks come from the resources.
                            expander = new Playlist.PlaylistExpander(localPlaylist.id,
                                    localPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.artist = localPlaylist.artist;
                                expander.genre = localPlaylist.genre;
                                expander.album = localPlaylist.album;
                                expander.artwork = localPlaylist.artwork;

                                // The four arrays are passed to setTracks in the order files,
                                // titles, descriptions, track types.
                                newPlaylist =
                                        expander.setTracks(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    /*
                     * If the playlist expander has been cancelled, the expansion is reported
                     * as cancelled.
                     */
                    if (expander != null && expander.isCancelled())
                    {
                        // A cancel that reaches the expander during build is reported with the
                        // source playlist's id, and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                        return;
                    }

                    if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            /*
                             * Note that we're setting the currentPlaylist variable before
                             * broadcasting.
                             */
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs on the same worker thread after the expanded broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when build returned null or getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * EXTRA_STATUS lets receivers tell load, expand, save and cancel failures apart; null
     * arguments are left out, so receivers must accept missing extras.
     */
    private void broadcastError(String filename, String newPlaylistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (newPlaylistID != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylistID);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent; the cancel intent is then queued as
     * usual and ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the file, then reads it only if it is fresh enough. Example with a max age of
     * 86,400,000 ms: a timestamp 2 hours old gives an age of 7,200,000, which is read as FRESH;
     * one 25 hours old gives 90,000,000, which is STALE and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age is measured from the request rather
                // than from when loading finished.
                final long currentSystemDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    final long ageMilliseconds = currentSystemDate - loader.timestamp;
                    /*
                     * If we don't need to check for age or we do and the playlist is fresh enough,
                     * we can read it.
                     */
                    if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 &&
                            ageMilliseconds <= maxAgeMilliseconds))
                    {
                        newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Holds the last playlist loaded, expanded or set; null until one of these happens.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status  = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
