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

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Each status is persisted to preferences, and results go out as local broadcasts. The static
 * currentPlaylist is shared by every instance and caller.
 */
public class Audio616574_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.";
	
	/**
	 * Name of the preferences holding the playlist status
	 */
	private static final String PREFS_NAME = "com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager";
	
	/**
	 * Prefix of the intent extras
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev920356.app1061173.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	
	/**
	 * An intent to save the current playlist.
	 * Extra: file name to save the playlist to.
	 */
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum playlist age when loading: one day
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String KEY_STATUS = "STATUS";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The currently loaded or expanded playlist 
	 */
	private static Playlist currentPlaylist;

	/**
	 * The playlist identifier of the playlist being loaded or expanded
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The loader used to read or save a playlist
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Cancelled flag
	 */
	private volatile boolean cancelled;
	
	/**
	 * Local broadcast manager
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio616574_PlaylistManager() {
		super("Audio616574_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check, so a saved playlist of any age is accepted.
	 * Without this extra, onHandleIntent uses the one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent it = new Intent(ACTION_LOAD, null, ctx, Audio616574_PlaylistManager.class);
		it.putExtra(EXTRA_FILENAME, filename);
		it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return it;
	}
	
	/**
	 * Load the playlist with the given file name.
	 * @param filename the file name
	 * @param maxAgeMillis if > 0, the playlist is treated as stale when
	 * older than this
	 * @return the playlist loaded or null if it was not loaded e.g. not found
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return newPlaylist;
		}
		try {
			// Taken before open, so the age is measured from the start of the request.
			long timestamp = System.currentTimeMillis();
			loader.load(this, filename);
			//Check if playlist hasn't been cancelled
			if (!(loader.isCancelled() || loader.isFailed())) {
				long age = timestamp - loader.timestamp;
				//Check if playlist is fresh if necessary
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					newPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel the
		// status stays as the caller set it.
		return newPlaylist;
	}

	/**
	 * Get the playlist load status of the given context
	 * @param ctx the context
	 * @return the playlist load status
	 */
	static PlaylistStatus loadStatus(ContextWrapper ctx) {
		// Missing preferences or a missing key give UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains(KEY_STATUS))) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Renaming a constant therefore breaks reading a previously stored value.
			result = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist the playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to the given filename
	 * @param playlist the playlist to save
	 * @param filename the filename to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException all end at ERROR_SAVING
		// with an error broadcast. Success returns early.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand and onDestroy reach this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the current playlist status and save it.
	 * @param newStatus the new playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Kept in memory for this instance and also persisted, because the static isLoading,
		// isSaving and isExpanding read only the preferences.
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Broadcast an intent that the given playlist has been saved
	 * @param filename the filename the playlist is saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent it = new Intent();
		it.setAction(BROADCAST_PLAYLIST_SAVED);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(it);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel flag wins over a successful load, and the loaded playlist is then not
				// made current.
				if (cancelled || ((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					checkPlaylist(playlist, filename);
				} else {
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(resultIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} 
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				//Get details of the files etc. to expand from the intent
				String playlistId = playlist.id;
				// All four resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply each one.
				int filesResId = intent.
						getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.
						getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.
						getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.
						getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename is excluded here. A null one still requests a save, which
				// savePlaylist then reports as ERROR_SAVING.
				boolean isSavePlaylistWanted = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources res = null;
				Playlist newPlaylist = null;
				// A cancel that arrives before expansion starts skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if ((res = getResources()) != null) {
					
					//Get the list of files to be expanded into tracks
					expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.
								getStringArray(descriptionsResId);
						String[] trackTypes = res.
								getStringArray(trackTypesResId);
						// The expander takes its defaults from the playlist being expanded.
						expander.artist = playlist.artist;
						expander.artwork = playlist.artwork;
						expander.album = playlist.album;
						expander.genre = playlist.genre;
						//Expand into a new playlist
						newPlaylist = expander.setTracks(
								files, titles, descriptions, trackTypes).build();
					}
				}
				// Checked after expansion, because onStartCommand or onDestroy can cancel the
				// expander from another thread while it runs.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so a receiver calling getCurrentPlaylist
					// gets the expanded playlist.
					currentPlaylist = newPlaylist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(resultIntent);
					// Saving starts only after the expanded broadcast, so listeners hear EXPANDED
					// before SAVED or the save error.
					if (isSavePlaylistWanted) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);	
				} 
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			//Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Store the just loaded playlist as the current one and broadcast
	 * that it has been loaded.
	 * @param playlist the loaded playlist
	 * @param filename the file it was loaded from
	 */
	private void checkPlaylist(Playlist playlist, String filename) {
		// Only a non-null playlist becomes current; a null one sends nothing.
		if (playlist != null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(resultIntent);
		}
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save under way is
		// not interrupted here.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Save the given playlist status to preferences.
	 * @param key the key
	 * @param playlistStatus the status value
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(key, playlistStatus.name());
				// commit writes synchronously, so a status read straight after setStatus sees the
				// new value.
				ed.commit();	
			}
		}
	}

	/**
	 * Broadcast an error with the given filename and playlist ID, setting to null
	 * if unknown.
	 * @param filename the file name, or null
	 * @param playlistId the playlist ID, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS is always present. The filename and playlist id extras are added only when
		// non-null, so receivers must allow for either being absent.
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(resultIntent);
	}
	
	/**
	 * Get the currently loaded or expanded playlist.
	 * @return the currently loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is playlist currently expanding.
	 * @param ctx context to save/load persisted state
	 * @return if expanding
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return loadStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is playlist currently loading or expanding.
	 * @param ctx context to save/load persisted state
	 * @return if loading or expanding
	 */
	static boolean isLoading(ContextWrapper ctx) {
		// Reads the persisted status, so it works without a service instance.
		PlaylistStatus s = loadStatus(ctx);
		return (s == PlaylistStatus.LOADING) ||
			(s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is playlist currently saving or expanding.
	 * @param ctx context to save/load persisted state
	 * @return if saving or expanding
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = loadStatus(ctx);
		return (s == PlaylistStatus.SAVING) ||
			(s == PlaylistStatus.EXPANDING);
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent takes
	 * intents one after another. A queued CANCEL would wait behind the current job, so it is acted
	 * on here instead.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Catch cancel here because the service may be stuck in 
		//longer term processing
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			//Leave onHandleIntent to handle cancellation result
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
