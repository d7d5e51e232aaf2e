package com.mivorio.dev920356.app1061173;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev920356.app1061173.Playlist.PlaylistSource;
import com.mivorio.dev920356.app1061173.Playlist.RepeatMode;
import com.mivorio.dev920356.app1061173.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as both item-click and context-menu
 * listener for the list; refreshPlaylistView passes this activity to ItemListAdapter in all three
 * roles.
 */
public class Audio619098 extends MivorioActivity implements View.OnClickListener, ItemListAdapter.ItemClickListener, ItemListAdapter.ContextMenuListener {
    // Options
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" theme is in use.
     */
    private static ActivityThemeHelper themeHelper = new ActivityThemeHelper();
    /**
     * -1 means not yet looked up; onCreate fills it once from AppNames.getNameId, and the share
     * actions pass it back to AppNames.getAppName when they have no track text to share.
     */
    int appNameId = -1;
    /**
     * Written only by onToolbarSwatchReady, and only when the swatch background is not opaque
     * white; it then also paints the music controls bar.
     */
    private int toolbarColor;
    /**
     * These two fields hold a pending ringtone, notification or alarm request across the
     * permission round trips, with -1 meaning none. prepareSetRingtone and
     * requestWriteSettingsPermission set them, onActivityResult and onRequestPermissionsResult
     * read them, and each path resets both to -1 once the request completes or is refused.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track to set as a sound once permission is granted; it is only used
     * while permissionRequestCode is also not -1.
     */
    private int permissionTrackIndex = -1;

    // Global Variables
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a quick run of mode changes replaces the text
     * of a single toast rather than queueing one toast per change.
     */
    private Toast toast = null;
    /**
     * Both colors start as a translucent white and are replaced in applyThemeColors;
     * updateShuffleIcon and updateRepeatIcon paint active modes with accentColor and inactive ones
     * with inactiveColor.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. It is read
     * together with binding so onStart never issues a second bindService.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStop unbinds when
     * either flag is set and clears both, so the next onStart binds again.
     */
    private boolean binding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Created as a field, so it posts to the thread that builds the activity; dialog and
     * track-info work from the lookup callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate; -1 stays if no default display was returned.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1; // Track index to start playing once the service is ready, if any
    /**
     * The list shown on screen; it may be replaced by the service's instance in onServiceConnected
     * or by the manager's static playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;
    private boolean playlistExpandable; // True if the playlist is loaded, expanded and saved by the playlist manager
    private String statusText;
    private boolean startPlaybackPending; // True if playback of the first track should start once the playlist and service are ready
    /**
     * Background sync of cache state; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    // Track Info variables
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold what dialog 2 displays. showTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
     * after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 should fetch; onPrepareDialog starts the lookup for it, and it is
     * saved as a parcelable so a recreated activity resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running track-info lookup; cancelling dialog 3 and onDestroy cancel it, and
     * showTrackInfo and closeTrackInfo clear it.
     */
    InfoLoadTask loadTask;
    /**
     * Volatile because it can be read and written from different threads; isNewUrl compares a live
     * stream's URI against it to decide whether to query stream metadata again.
     */
    volatile String lastBadUrl;

    // Menu items
    private MenuItem refreshItem; // The menu item for refreshing the playlist, if the playlist is expandable
    private boolean refreshPending; // True if a refresh request came too early (i.e. before the options menu was ready) and should be shown as soon as it is ready
    private boolean needRefresh; // True if the options menu should include a refresh option

    // UI Variables
    protected RecyclerView playlistView;
    /**
     * Kept in a field so saveListState and restoreListScroll can read and set the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    // Service connection
    private AudioService audioService;
    /**
     * Bridges the bound AudioService into the activity: it records the service, redraws the
     * controls, reconciles playlists, then starts any pending playback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; the steps below still check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Controls are redrawn first so the seek bar, times and buttons show the service's
            // state before any new playback is started below.
            updateControls();

            // A service already paused on this playlist makes the current time blink, as the
            // Paused broadcast would have done while the activity was away.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // With no playlist yet, reconciliation waits; PlaylistManagerReceiver or
            // refreshPlaylistView handles the service once the playlist arrives.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicesPlaylist = audioService.getPlaylist();
                    // Three cases: the service holds this same playlist, so its instance is
                    // adopted; the service holds a different non-empty playlist, so it is left
                    // alone; the service holds nothing or an empty list, so it is given ours.
                    if (servicesPlaylist != null && servicesPlaylist.size() != 0) {
                        // If the service's playlist is the same as ours, use the service's instance
                        if (playlist.isSamePlaylist(servicesPlaylist)) {
                            // Sharing one instance means changes to the current index or shuffle
                            // order made by either side are seen by both.
                            playlist = servicesPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // Refresh the playlist view if necessary
                            ItemListAdapter adapter = (ItemListAdapter)playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicesPlaylist);
                            }
                        }
                    }
                    else {
                        // startPosition 0 and setAutoResume(false) make the next play start from
                        // the beginning rather than resume a saved position.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // If the Activity was started with a track index to play, play that now
                    if (autoPlayTrack >= 0) {
                        // autoPlayTrack wins over startPlaybackPending. Both are cleared here so
                        // refreshPlaylistView will not start playback a second time for the same
                        // request.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlaybackPending = false; // Make sure this isn't set if autoPlayTrack is selected
                    }
                    // Otherwise start from the first track if playback is pending
                    else if (startPlaybackPending) {
                        // Pending playback with no chosen track starts at index 0.
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the persisted modes, not only the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference and binding is
            // left as it is, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; cacheService stays null until it connects, and the
     * context-menu download actions fall back to startService intents while it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connect it selects "audio_cache.dat" as the current cache file and then merges in
            // this screen's "Audio619098_cache.dat".
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio619098_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops playlistLoader.
            playlistLoader = null;
        }
    };

    /**
     * cacheBound mirrors whether cacheConnection is connected; the actions here test cacheService
     * for null rather than this flag.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // Data Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback started elsewhere does not overwrite these controls.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.STATE");
                    // An absent or unknown state name makes valueOf throw, since the extra is
                    // passed to it unchecked.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            // seekBar may be null after onStop cleared it, so it is looked up
                            // again before being reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetTimeLabel();
                            // The title is blanked only when it does not already show the no_track
                            // text, so "no track" is not replaced with an empty string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // While preparing, the pause button is already shown (playing = true) and
                        // the seek bar and current time reset to 0:00 until audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTimeLabel();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateControls re-reads duration and position and, while playing, starts
                        // progressRunnable's one-second updates.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            resetTimeLabel();
                            break;
                        // Pausing shows the play button and makes the current time blink through
                        // blinkHandler; resetTimeLabel stops the blink on the next Stopped,
                        // Preparing or Playing broadcast.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Refresh the list so it shows the current track
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // Every state change redraws the whole list so the row marked as current
                    // follows the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updateControls sets from getDuration; a missing extra reads as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev920356.app1061173.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string. Non-empty text is blanked
                    // when the service has already stopped and the title does not show no_track;
                    // for example, a late "Song" arriving after Stopped becomes "".
                    if (text != null && text.length() != 0) {
                        // If we are already stopped, don't update the text
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev920356.app1061173.broadcast.ERROR".equals(action)) {
                    // A missing error message leaves the title unchanged.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so at most one
     * instance is registered at a time.
     */
    private AudioServiceReceiver serviceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET".equals(action) || "com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the playlist manager's results; the loaded or expanded playlist itself is not in
     * the intent but is read from Audio619098_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceHasPlaylist must be computed against the old playlist, before it is replaced.
            // A service with no playlist counts as true, so it is handed the new one.
            if ("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get whether the service has the same playlist as we have before we change out playlist
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Get the repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                // Current modes are captured before the swap so the new playlist keeps the modes
                // in use, which come from preferences first.
                ShuffleMode shuffleMode = getShuffleMode();
                // Load the playlist from the manager's static variable and initialize it as needed
                Playlist newPlaylist = Audio619098_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the screen unchanged. Otherwise the steps
                // are: adopt it, reconcile with the service through initPlaylistStatus, redraw,
                // save it back through the manager, and share it with the service when they
                // matched.
                if (newPlaylist != null) {
                    // Set up the playlist as we want it
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Place the status in the playlist properly
                    initPlaylistStatus(playlist);

                    // Set up the list
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If this playlist matches what the service is playing, make this the shared playlist
                    if (serviceHasPlaylist) {
                        // initPlaylistStatus already hands the playlist to the service when the
                        // service is bound; this repeats the handover only for the matching case.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are redrawn after the swap, and a service paused on the new
                    // playlist restarts the time blink.
                    updateControls();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }

                return;
            }

            // When no saved playlist could be loaded, the list is built again by expansion, which
            // later answers with PLAYLIST_EXPANDED.
            if ("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption steps as PLAYLIST_LOADED, but without savePlaylist, because
            // expandPlaylist asks the manager to save after expanding.
            if ("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get whether the service has the same playlist as we have before we change out playlist
                boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Get the repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Load the playlist from the manager's static variable and initialize it as needed
                Playlist newPlaylist = Audio619098_PlaylistManager.getCurrentPlaylist();
                // A null playlist skips adoption, but the refresh indicator below is still
                // collapsed.
                if (newPlaylist != null) {
                    // Set up the playlist as we want it
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Place the status in the playlist properly
                    initPlaylistStatus(playlist);

                    // Set up the list
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If this playlist matches what the service is playing, make this the shared playlist
                    if (serviceHasPlaylist) {
                        // The service is given the expanded playlist only when it held none or
                        // held this same playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh progress shown by expandPlaylist.
                hideRefreshAction();
                return;
            }

            // Saving needs no UI change.
            if ("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved - nothing to do
                return;
            }

            // Only ERROR_EXPANDING has an effect here: it collapses the refresh indicator. A
            // missing status extra is ignored.
            if ("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Obtained in onCreate; all receivers here go through this local manager, so they see only
     * broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    // Blink handler for blinking the current time while paused
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible; BlinkController decides
     * when runs happen, and resetTimeLabel and onDestroy stop it.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the state to apply on this run, then flips for the next one.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // An opaque white background (0xffffffff) is ignored, so the controls keep their previous
        // color; the text color is always passed on, where -1, the same bits, asks
        // applyThemeColors for the theme's color.
        if (background != 0xffffffff) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(text);
    }

    /**
     * maxAge is in milliseconds and goes to the playlist manager together with the saved JSON file
     * name. onCreate passes DateUtils.DAY_IN_MILLIS, or 0 while track info is
     * shown or pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.action.LOAD",
                null, this, Audio619098_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", "Audio619098_playlist.json");
        // A maxAge of 0 passes the age limit as zero, which onCreate uses to force a reload while
        // track info is involved.
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Reads the row index saved by saveListState, defaulting to the top (0), and scrolls there;
     * called each time refreshPlaylistView sets the adapter's playlist.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row plus the
     * playlist's player state and current index; nothing is written when layoutManager is null.
     */
    private void saveListState() {
        // Find the first completely visible item in the list
        if (layoutManager != null) {
            // -1 (no position) is returned when no row is fully visible, for example mid-layout;
            // it is saved as 0 so restoreListScroll gets a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the list index and the state and index of the playlist
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the row index, which onContextItemSelected decodes in that way.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indices get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                // Track info (group 6) is offered only when the row has an item; the header then
                // shows the item's title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so Wi-Fi-only devices never see it;
            // notification and alarm entries depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Shows the shuffle indicator for the shuffle mode passed
    private void updateShuffleIcon(ShuffleMode mode) {
        // SEQUENTIAL shows the icon in the inactive color and SHUFFLE in the accent color. The
        // SHUFFLE branch keeps whatever drawable is already set.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Updates the shuffle mode in the controller to match the shuffle mode passed
    private void setShuffleMode(ShuffleMode mode, String changedText) {
        // Set the playlist's mode
        if (playlist != null) {
            // Shuffling the local list applies the new order at once; switching to SEQUENTIAL only
            // changes the mode field here.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is updated separately because it may be a different instance
        // holding the same tracks.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // If the service has a playlist, set its mode
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Only shuffle the service's copy if it isn't the same as the local list
                if ((playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon, saved preference and toast follow whether or not any playlist exists.
        updateShuffleIcon(mode);

        // Save the shuffle mode to the preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key "PLAYLIST_MODE" as the enum's name; loadSavedShuffleMode
                // turns it back with valueOf, so renaming an enum constant would break saved
                // values.
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and so give no toast; the shuffle button passes text and does.
        if (changedText != null && changedText.length() > 0) {
            showToast(changedText);
        }
    }

    // Shows the repeat indicator for the repeat mode passed
    private void updateRepeatIcon(RepeatMode mode) {
        // OFF uses the inactive color. ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS
        // keeps the plain repeat drawable and ends in the accent color.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service through its setter, then to the local playlist's field,
     * then redraws the icon, persists the mode and optionally shows a toast.
     */
    private void setRepeatMode(RepeatMode mode, String changedText) {
        // Set the mode in the service
        if (audioService != null) {
            // Without a bound service, only the local playlist and the saved preference change;
            // the service learns the mode later from the shared playlist or preferences.
            audioService.setRepeatMode(mode);
        }
        // Set the mode in the local playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update the UI to reflect the new mode
        updateRepeatIcon(mode);

        // Save the repeat mode to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a toast
        if (changedText != null && changedText.length() > 0) {
            showToast(changedText);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // If the toast object is null, try to construct one
            if (toast == null) {
                // The toast is created once with empty text and later only has its text replaced,
                // so one toast is reused.
                toast = Toast.makeText(Audio619098.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs off the main thread to bring cache records in line with files on disk and with what the
     * service is playing, reporting whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The task reads the activity's playlist and services directly from its background thread.
         */
        Audio619098 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // The result is true when any cache record was changed, and only then does
            // onPostExecute redraw the list.
            boolean anyChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The file existence check below is done only when Wi-Fi is connected; otherwise
                // exists stays false. offlineDownload gates starting queued downloads.
                final boolean wifiConnected = ConnectivityHelper.isWifiConnected();
                final boolean offlineDownload = ConnectivityHelper.isConnected();
                if (activity.audioService != null) {
                    // playingPlaylist and the item lookup below decide which one row may keep a
                    // PLAYING, STREAMING or PAUSED state.
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for "nothing playing", so isSameItem is false for
                    // every item when the service is on another playlist.
                    AudioItem playingItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop stops as soon as the task is cancelled, so anyChanged covers only
                    // the items already checked.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameItem(playingItem);
                            // Items with no cache record skip reconciliation; the currently
                            // playing item may still get its status set below.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached whose file is not found is unmarked. A
                                // DOWNLOADED record not yet marked cached becomes cached if its
                                // file exists, else it drops back to NONE.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (wifiConnected && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getPath(uri));
                                        exists = cachedFile.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCached(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (wifiConnected && activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cachedFile = new File(activity.cacheService.getPath(uri));
                                            exists = cachedFile.exists();
                                        }
                                        if (exists) {
                                            activity.cacheService.setCached(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading while a connection exists, but
                                // only cacheable items that are not live streams.
                                if (offlineDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any row that is not the
                                    // service's current item is reset to STOPPED, which clears
                                    // stale markers after playback moved on.
                                    if (!playingPlaylist || !itemIsPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // Update the state of the item being played
                            if (playingPlaylist && itemIsPlaying) {
                                // The current item is marked STREAMING, PLAYING or PAUSED on every
                                // run while the service plays or pauses it, and that counts as a
                                // change each time.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service, only the file-based reconciliation runs; playback
                    // markers are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (wifiConnected && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getPath(uri));
                                        exists = cachedFile.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setCached(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (wifiConnected && activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cachedFile = new File(activity.cacheService.getPath(uri));
                                            exists = cachedFile.exists();
                                        }
                                        if (exists) {
                                            activity.cacheService.setCached(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task never touches the list, even if it finished its loop.
            if (!isCancelled() && updated) {
                // Tell the list to update itself
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * The activity is passed in explicitly and kept in the activity field for background
         * access.
         */
        CacheSyncTask(Audio619098 theActivity) {
            activity = theActivity;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the list's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager must be ready before onStart registers the receivers.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio619098_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub; if inflation returns nothing, the stub is
        // hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to this activity's onClick, which dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist in the content layout, since it is used here without a null
        // check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the items do not change its own size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // appNameId holds the value from AppNames.getNameId. It is later passed to
        // AppNames.getAppName for the fallback share text.
        if (appNameId == -1) {
            // Looked up only once; a value already set is kept.
            appNameId = AppNames.getNameId(this);
        }

        // Restore the saved state
        boolean trackInfoActive;
        // trackInfoActive is true when dialog 2 was showing or a lookup was pending at save time.
        // It only decides the playlist's max age below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The last bad stream URL survives recreation so isNewUrl keeps skipping it.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as track info being active, even if the dialog flag was
            // false.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown right away, before the service connects and
            // updateControls may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags come back so onCreateOptionsMenu can show the refresh progress
            // again after rotation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; onServiceConnected or refreshPlaylistView plays a
            // requested index once both playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Always cleared on create; the fields show it would start track 0 once the playlist and
        // service are ready.
        startPlaybackPending = false;

        // If the manager is already loading, no second load is started; the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio619098_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619098_track_types, R.array.Audio619098_track_files);
            // An expandable playlist arrives later through PlaylistManagerReceiver, and only then
            // is the refresh menu entry wanted. The max age is one day.
            if (playlistExpandable) {
                // Expandable playlists get a refresh entry in the options menu. With no track info
                // involved, a saved list up to DAY_IN_MILLIS (86,400,000 ms) old is accepted; with
                // track info showing or pending, 0 is passed.
                needRefresh = true;
                // Load the saved playlist; force a reload if track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable playlist is built here from the four resource arrays, using the
                // same key as expandPlaylist, with the saved modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio619098/playlist_1061173_920356_619098";
                Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Audio619098_track_files,
                        R.array.Audio619098_track_titles, R.array.Audio619098_track_descriptions,
                        R.array.Audio619098_track_types);
                // The class name records which activity owns the playlist.
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                // Built playlists are shown at once; playback waits for the service connection.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio619098_track_types,
                        R.array.Audio619098_track_files);
            }
            // An expansion already in progress keeps its refresh progress visible.
            if (Audio619098_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme, since no swatch is
        // known yet.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows fetched track info and dialog 3 shows progress while fetching; any other
        // id goes to the parent.
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(Audio619098.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt
                        // after rotation.
                        showingTrackInfo = false;
                    }
                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            // onPrepareDialog starts the actual lookup each time this dialog is shown.
            case 3: // "Getting track info"
                ProgressDialog progressDialog = new ProgressDialog(Audio619098.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds a fresh one; nothing happens if no lookup
                        // is running.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every showDialog. For id 2 it fills the view from the trackInfo fields; for id
        // 3 it starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        AudioItem item;

        switch (id) {
            case 2: // Track info
                // If the dialog was dismissed or its view was never inflated, nothing is filled.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same rule: its heading, divider line and text are
                // visible only when the value is non-empty, otherwise all three are GONE. For
                // example, showTrackInfo sets artist, album and year to "", so those sections are
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog has laid out the description.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // "Getting track info"
                // Three cases. Non-live items load metadata from the asset or the remote file.
                // Live streams whose URI is not lastBadUrl query stream metadata. A live stream
                // already known to be bad is shown at once with empty stream info.
                item = pendingItem;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        pendingItem = item;
                        TrackInfoListener callback = new Audio619098_TrackInfoCallback(Audio619098.this, item);
                        // Assets are read through a file descriptor; any other URI is passed to
                        // RemoteMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoLoader loader = new AssetInfoLoader(callback);
                            loadTask = loader;
                            try {
                                // Get a handle to the asset
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                                // empty folder leaves the path as is.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below then handles it.
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                // Start the loading process
                                loader.execute(afd);
                            }
                            // Error loading the asset
                            catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup is forgotten and an error runnable is
                                // posted to the handler rather than run inside onPrepareDialog.
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio619098_AssetErrorRunnable(Audio619098.this, item));
                                }
                            }
                        }
                        else {
                            // loadTask is set before execute so a cancel in dialog 3 reaches this
                            // task.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            loadTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                    else if (isNewUrl(item.uri)) {
                        // The stream callback gets the item so it can report the result against
                        // the same item.
                        pendingItem = item;
                        StreamMetadataTask.ItemCallback callback = new Audio619098_StreamInfoCallback(Audio619098.this, item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        loadTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        // showTrackInfo with empty info shows only the item's title and
                        // description.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // With no pending item, Audio619098_NoItemRunnable is posted to the handler rather than
                    // run inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Audio619098_NoItemRunnable(Audio619098.this));
                    }
                }
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619098_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up navigation to the parent depends on the shared theme helper reporting the
        // "material" theme.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // callParent stays true for ids this switch does not consume, including the shuffle
        // choices and the repeat choices when there is no playlist, so the parent also sees those.
        boolean callParent = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current list position and the Activity state
                saveListState();
                // Now expand the playlist with the Intent Service and reload it
                expandPlaylist();

                eventName();
                callParent = false;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service's stop action; with no bound service
                // the item does nothing but is still consumed.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                callParent = false;
                break;
            // Menu choices pass null text, so no toast follows.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the
                // parent.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    callParent = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    callParent = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    callParent = false;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                callParent = false;
                break;
            case R.id.share:
                // The share text is built from the service when it is prepared, otherwise from the
                // local current item, and falls back to the app name.
                String message = "";
                // With a prepared service the text is listening_to applied to the now-playing
                // text, with a space and the URI added when the item's URI is shareable; a
                // now-playing value equal to no_track is left out.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to, or returns ""
                    // when the item has neither title nor URI.
                    AudioItem track = playlist.getCurrentItem();
                    message = buildNowPlayingText(track);
                }
                // Make sure the message has something
                if (message.length() == 0) {
                    // An empty message becomes listening_to applied to the app name from
                    // appNameId.
                    message = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                }

                // Plain-text ACTION_SEND lets the system choose the app to share with.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                callParent = false;
                break;
        }

        if (callParent) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode each time the menu is shown, since
        // modes can change through the buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks "on".
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = shuffleModeMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // repeat_mode_off is the default when the mode matches no case.
                int itemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = repeatModeMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index that onCreateItemContextMenu stored; -1 and unknown groups
        // go to the parent.
        boolean callParent = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound first needs WRITE_SETTINGS. When it is missing, the user
                        // is sent to the system screen and onActivityResult resumes with
                        // prepareSetRingtone.
                        if (canWriteSettings()) {
                            prepareSetRingtone(PERMISSIONS_REQUEST_RINGTONE_SET, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE_SET, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            prepareSetRingtone(PERMISSIONS_REQUEST_NOTIFICATION_SET, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SET, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            prepareSetRingtone(PERMISSIONS_REQUEST_ALARM_SET, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SET, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                // Make sure the message has something
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // Track Info
                    // Track info stores the item and shows dialog 3, whose onPrepareDialog starts
                    // the lookup.
                    AudioItem track = (playlist != null) ? playlist.getItem(index) : null;
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                    break;
                case 11: // Download and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download-and-play applies only to cacheable items that are not live
                        // streams; other items are ignored silently.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Start the cache download and pass the play intent so it will get called when the file is downloaded
                            int intentId = IdGenerator.next();
                            // IdGenerator.next() gives each PendingIntent its own request code, so
                            // this play intent does not replace an earlier one with matching
                            // extras.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent is held until the download finishes. It carries the
                            // track index, playlist id, manager prefix and title, plus a nested
                            // PendingIntent that reloads the saved playlist.
                            Intent playIntent = new Intent("com.mivorio.dev920356.app1061173.audio.action.PLAY", null, Audio619098.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                            Intent loadIntent;
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The nested load intent lets the service reload this screen's saved
                            // playlist file when the play fires.
                            playIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_MANAGER_PREFIX", Audio619098_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TITLE", title);
                            }

                            // Get the intent to reload the playlist
                            loadIntent = Audio619098_PlaylistManager.buildLoadIntent(this, "Audio619098_playlist.json");
                            // Add the load intent to the play intent
                            playIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Now get a pending intent with the play intent
                            PendingIntent playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            // If we got the pending intent, start the download, otherwise display an error
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested through an AudioCacheService intent with
                                // autoplay set.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    // The application context is used for the fallback service
                                    // intent.
                                    Intent intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD", null, Audio619098.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    Audio619098.this.startService(intent);
                                }

                                eventName();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        Intent intent;
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Plain download follows the same rules as above but without autoplay.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Stop download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Stopping a download needs the bound cache service; without it nothing
                        // happens.
                        if (audioItem != null && cacheService != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    // Both play entries (14 and 15) behave the same.
                    playTrack(index);

                    eventName();
                    break;
                case 15: // Play
                    playTrack(index);

                    eventName();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is its current track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Restart
                {
                    // Restart seeks the current track to 0 and clears its stored position. For any
                    // other row it only clears the stored cache position, which needs the cache
                    // service.
                    boolean refreshList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // startPosition and autoResume are reset first so the seek is not
                            // undone by a resume.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            refreshList = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;
                case 19: // Delete
                    if (playlist != null) {
                        Intent intent;
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // A bound cache service deletes the download directly; otherwise a
                            // DELETE intent is sent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups other than those above go to the parent.
                    callParent = true;
                    break;
            }
        }
        else {
            callParent = true;
        }

        if (callParent) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item and its pending state are tied to this menu instance, since
        // showRefreshAction needs it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, share is forced onto the action bar with its icon; otherwise it
        // is removed.
        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh entry is wanted; a refresh requested before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            // Clearing refreshItem makes later showRefreshAction calls only record refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent receives the inflater and menu through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and asks for the local current index from
            // the start (startPosition 0). With no playlist the index is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set up the service for this playlist and track
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local selection moves and the list redraws, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // With no playlist, a toast reports it.
                    if (playlist != null) {
                        playlist.previous();
                        // Tell the list to update itself
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio619098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Tell the list to update itself
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio619098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // each with its toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private static String eventName() {
        String typeName = "Audio";
        // "Audio" lowercased plus "_event" gives "audio_event".
        return typeName.toLowerCase() + "_event";
    }

    /**
     * Redraws the seek bar, times, title and play or pause buttons from the service; called on
     * connect, on start, after playTrack and on Playing broadcasts.
     */
    private void updateControls() {
        // Looked up each time because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a bound service playing this playlist, the controls are reset: disabled bar,
            // 0:00 times, no_track title and no blink.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetTimeLabel();

                // Update the list view so it's not tracking a track
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Values are read only when the service is prepared; before that the bar sits at
                // 0.
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only if no title view is
                    // cached, no status exists, or the status is the no_track text, so an error
                    // message stays until then.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text;
                    // -1 from the service means the value is unknown and shows as 0:00; the same
                    // rule applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    position = audioService.getDuration();
                    if (position != -1) {
                        text = TimeFormat.format(position);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // progressRunnable is started only while playing; it posts itself again every
                    // 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only when this
                // playlist is playing, but the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls have fromUser false and so never seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the correct play/pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onStop() {
        // Order: save the playlist, stop the cache task, unbind, unregister receivers, drop cached
        // views, hide refresh progress.
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Audio619098_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the cache task stops its loop at the next item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // binding is cleared too, so the next onStart binds again. A bind still connecting, or one
        // whose service died, is released too.
        if (serviceBound || binding) {
            // Unbinding also covers a bind still connecting (binding true); both flags are then
            // cleared together.
            unbindService(playbackConnection);
            serviceBound = false;
            binding = false;
        }

        // Each receiver is set to null after unregistering, so onStart registers a fresh one.
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so updateControls and setTrackTitle look them up again after
        // restart.
        titleView = null;
        seekBar = null;

        // refreshPending is cleared as well, so a restored refresh state is not shown after
        // stopping.
        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Preserve that we're about to retain the Activity instance
    private boolean retainingInstance;
    /**
     * retainingInstance is set here and cleared in onPause; the shown code only writes it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only when one exists; onCreate treats its presence as
        // track info being active.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Track info stuff
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // the last stored value is saved.
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        // The refresh flags let a recreated activity show refresh progress once its menu exists.
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on each pause, so it is stored before the activity may be
        // stopped or killed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the status the manager
        // stored.
        if (playlistExpandable) {
            AdManager.restart();

            PlaylistStatus status = Audio619098_PlaylistManager.readStatus(Audio619098.this);
            // EXPANDED triggers a fresh expansion; SAVED reloads with a one-day age limit; any
            // other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // The playlist is expanded, so reexpand it
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    // Reload the saved playlist if it is older than a day
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread each start, since preferences may have changed while away.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so repeated starts do not bind twice.
        if (!serviceBound && !binding) {
            binding = true;
            Intent intent = new Intent("com.mivorio.dev920356.app1061173.audio.action.START", null, this, AudioService.class);
            // The bind intent uses the START action with player type 0.
            intent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver filters include CATEGORY_DEFAULT, so broadcasts must match the action and
        // have no other categories.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // The ringtone service's result broadcasts are registered the same way as the others.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // All five playlist manager outcomes go to one receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are reset immediately; onServiceConnected redraws them again once the service
        // is bound.
        updateControls();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not act on a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        // The service reference is dropped before the parent finishes destroying.
        audioService = null;
        // Stopping the blink controller ends the time-label toggling.
        blinkHandler.stop();

        super.onDestroy();
    }

    private void updatePlayPauseButtons(boolean playerPlaying) {
        // Playing counts only when the service is playing this playlist; exactly one of play or
        // pause is visible afterwards.
        playerPlaying = playerPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Buttons are found lazily and cached.
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // isHandled is never set to true here, so the parent also gets every result, including the
        // write-settings one.
        boolean isHandled = false;

        // If the request was for permission to write system settings, and the user allowed the permission, apply it now
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // If we granted permission, perform the operation
                if (canWriteSettings()) {
                    // After returning from the settings screen, the saved request resumes at the
                    // storage permission step if WRITE_SETTINGS is now allowed and a request is
                    // pending.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        prepareSetRingtone(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    // Permission was not given, so we can't do the operation
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
        }

        // The parent receives every result.
        if (!isHandled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second permission step for setting a sound: type is both the PERMISSIONS_REQUEST_* selector
     * and the runtime request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void prepareSetRingtone(int type, int trackIndex) {
        // Set the pending values in case we need to request a permission
        permissionRequestCode = type;
        // Stored before any dialog so the rationale dialog and the permission result can find the
        // track.
        permissionTrackIndex = trackIndex;

        // Verify that we have permission to write external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog is shown when the system asks for one;
        // otherwise the permission is requested at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted; see whether we need to show a message first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a message to the user explaining why this permission is needed
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    // OK requests the permission with the stored type as request code; Cancel or
                    // any other button drops the pending request.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User said OK - get the permission
                                ActivityCompat.requestPermissions(Audio619098.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Drops the pending request; the cancel listener below does the
                                // same.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                // The same listener serves both buttons and tells them apart by which.
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed; just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We already have permission; set the ringtone
            switch (type) {
                // Each request type maps to a RingtoneManager type; an unknown type sets nothing.
                case PERMISSIONS_REQUEST_RINGTONE_SET:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SET:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SET:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending values to default
            permissionRequestCode = -1;
            // Pending values are cleared right away, since no permission round trip follows.
            permissionTrackIndex = -1;
        }
    }

    // Handles the result of the external storage permission request needed to set ringtones
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 1 to 3 are handled here; others go to the parent. An empty grantResults
        // array, as for a cancelled request, counts as denied.
        boolean handled = false;

        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE_SET:
                // If the request was cancelled we will receive empty arrays for this
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the value stored by prepareSetRingtone.
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SET:
                // If the request was cancelled we will receive empty arrays for this
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case PERMISSIONS_REQUEST_ALARM_SET:
                // If the request was cancelled we will receive empty arrays for this
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
        }

        // Unhandled codes go to the parent.
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared for every result, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast; success sends the item, folder
     * and type to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        // Check that SD card is mounted
        if (isExternalStorageMounted()) {
            // If we have a playlist and the selected item is in the list, get the item so we can access its info
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null and leads to the could-not-get-item toast.
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // Live streams can't be set, so put up an error if it is one
                    if (audioItem.type.isLiveStream()) {
                        // The label names the sound type in the message; an unknown type would
                        // throw from getRingtoneTypeLabel.
                        String typeLabel = getRingtoneTypeLabel(type);
                        Toast.makeText(Audio619098.this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        // Verify that for ringtones, this isn't a Wi-Fi-only device
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Ringtones need a phone radio; notification and alarm sounds skip
                            // this check.
                            Toast.makeText(Audio619098.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder lets the service find asset tracks stored relative
                        // to it.
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio619098.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio619098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(Audio619098.this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Maps the three RingtoneManager types to their label strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(label);
    }

    /**
     * WRITE_SETTINGS became a special grant on Android M (API 23); on older versions the check
     * always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio619098.this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is NONE has no telephony; a missing TelephonyManager is
        // treated as having it.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * These three constants select the sound type and are used as runtime permission request
     * codes.
     */
    public static final int PERMISSIONS_REQUEST_RINGTONE_SET = 1;
    public static final int PERMISSIONS_REQUEST_NOTIFICATION_SET = 2;
    public static final int PERMISSIONS_REQUEST_ALARM_SET = 3;
    /**
     * A distinct request code so onActivityResult can recognize the return from the write-settings
     * screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * First permission step: stores the pending request and asks the user to open the system
     * write-settings screen for this package.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageName = Uri.parse("package:com.mivorio.dev920356.app1061173");
                                intent.setData(packageName);
                                // The result returns through onActivityResult with
                                // REQUEST_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or back drops the pending request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener is attached to both buttons, so it must dispatch on which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Build a dialog with the message passed
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is created and shown in one chain; no reference to it is kept.
        builder.
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * The two keys are stored in the named audio preferences file; the values are enum names.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * textColor 0xffffffff (-1) means "use the toolbar theme's text color". If that theme is
     * missing, accentColor keeps its previous value, 0xDFFFFFFF at first. inactiveColor is derived
     * from accentColor, so accentColor must be settled first.
     */
    private void applyThemeColors(int textColor) {
        // -1 resolves the accent from the toolbar theme's context; any other value is used as the
        // accent directly.
        if (textColor == 0xffffffff) {
            int theme = ThemeUtils.resolveResourceId(Audio619098.this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(Audio619098.this, theme));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }

        // inactiveColor defaults to the accent and is replaced by the theme's inactive color,
        // derived from the accent, when a toolbar theme exists.
        inactiveColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(Audio619098.this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(Audio619098.this, theme), accentColor);
        }

        // Play, pause, previous, next and the three texts use the accent color.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent color when a mode is active.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named file, separate from the activity preferences that hold the list position, stores
        // the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev920356.app1061173.AudioActivity", Context.MODE_PRIVATE);
    }

    private void resetTimeLabel() {
        // The blink is stopped and the label forced visible, since a blink may have left it
        // invisible; nothing happens before the label view is found.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container when a delayed load is signalled.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The total-time view is found lazily and kept for later calls.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The current-time view is found lazily and kept; the blink and resetTimeLabel use the same
     * field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists; it is saved across recreation and
        // compared with the no_track text elsewhere.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Asks the playlist manager service to expand the playlist from the track resources and save it
    private void expandPlaylist() {
        // Asks the manager service to expand the playlist from the four resource arrays and save
        // it to the playlist file; the result comes back as PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Intent playlistIntent = new Intent("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio619098_PlaylistManager.class);
        // The expander is given the same key, source, modes and owner as the locally built
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio619098/playlist_1061173_920356_619098";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The built playlist is put into the manager's static slot before the service starts, so
        // the manager has it when the intent runs.
        Audio619098_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619098_track_files);
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619098_track_titles);
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619098_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619098_track_types);
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", "Audio619098_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Refresh progress stays up until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records
     * refreshPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action view if the menu exists, and always clears refreshPending.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Creates the adapter once, then only swaps the playlist, restores scroll, and starts any
     * auto-play or pending playback when both playlist and service are ready.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter gets this activity as context, click listener and context-menu listener.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new ItemListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio619098));
        }
        else {
            ItemListAdapter itemAdapter = (ItemListAdapter)playlistView.getAdapter();
            if (itemAdapter != null) {
                itemAdapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after each playlist change so a rebuilt list keeps its position.
        restoreListScroll();

        // If we have a playlist and are connected to a service, start any pending playback now
        if (playlist != null && audioService != null) {
            // If we have an autoplay track value, start playing
            if (autoPlayTrack >= 0) {
                // The requested track plays only if the service is stopped, or paused on another
                // playlist; for example, if it is paused on this playlist, it stays paused where
                // it is.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean startPlaying = false;
                if (audioService.isStopped()) {
                    startPlaying = true;
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed whether or not playback started.
                autoPlayTrack = -1;
            }
            // Otherwise start from the first track if playback is pending
            else {
                // Nothing pending means nothing to start.
                if (!startPlaybackPending) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean startPlaying = false;
                if (audioService.isStopped()) {
                    startPlaying = true;
                }
                else if (audioService.isPaused() && !samePlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so pending playback is consumed.
            startPlaybackPending = false;
        }
    }

    // Selects the track and tells the playback service to play it
    private void playTrack(int index) {
        // The index is set on the playlist even if the service is not bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so an index out of the adapter's range or a missing
        // adapter plays nothing.
        ItemListAdapter adapter = (ItemListAdapter)playlistView.getAdapter();
        AudioItem selected = (adapter != null) ? adapter.getItem(index) : null;
        // The service receives this playlist, starts at 0 without auto-resume, and gets a play
        // intent with the index.
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next update.
            titleView = null;
            // If the service is not yet bound, the play intent is also bound, and
            // onServiceConnected redraws the controls when it arrives.
            if (!serviceBound) {
                binding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Controls are redrawn only when already bound.
            updateControls();
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist as ours.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Saved preferences come first. The fallbacks to the playlist, the service, then SEQUENTIAL
     * are reached only when loadSavedShuffleMode returns null, which happens when no preferences
     * object is available.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the final default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A missing key gives OFF; an unknown stored name makes valueOf throw.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return mode;
    }

    // Runnable to update the progress as the track plays
    private Runnable progressRunnable = new Runnable() {
        // Updates the bar and current time once and requeues itself every 1000 ms while the
        // service plays; it stops when seekBar is null after onStop or playback ends.
        @Override
        public void run() {
            if (audioService != null) {
                // seekBar is set to null in onStop, which ends the chain.
                if (seekBar == null) {
                    return;
                }

                int currentPosition = audioService.getCurrentPosition();
                // If the position is good, set the progress bar and time
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String text = TimeFormat.format(currentPosition);
                    setCurrentTimeText(text);
                }
                else {
                    // -1 means unknown; SeekBar clamps it to 0, and the label shows 0:00.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // If the player is playing, queue the runnable again
                if (audioService.isPlaying()) {
                    // Only one posting is queued per run, so the chain continues at one update per
                    // second.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Before a new playlist replaces the old one, this carries the service's position into it. If
     * the service held the old playlist, or the same one as the new list, the new list's current
     * index is set to the service's current item, found by item and then by URI. It also copies
     * the player state and hands the new list to the service.
     */
    private void initPlaylistStatus(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is simply handed to the service.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The service's playlist is not the same playlist as we are using
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service's playlist isn't the same as the new one either, leave the service alone
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played.
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    // Otherwise the item is searched for in the new list. For example, an item
                    // with URI U at index 4 before and index 6 after ends with current index 6; if
                    // it is not found, the index stays -1.
                    if (selectedTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem mediaItem = audioService.getCurrentItem();
                        if (mediaItem != null) {
                            // Matching by item is tried first, then by URI.
                            selectedTrack = newPlaylist.indexOf(mediaItem);
                            if (selectedTrack == -1) {
                                // Didn't match the item, so try its URI
                                selectedTrack = newPlaylist.indexOfUri(mediaItem.uri);
                            }
                        }
                        else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // The new list takes the service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever the service is bound, except when the early return above left the
            // service alone.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev920356.app1061173.Audio619098.PlaylistManager.action.SAVE",
                null, this, Audio619098_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", "Audio619098_playlist.json");
        // The playlist to save travels through the manager's static slot, not through the intent.
        Audio619098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)", plus
     * a space and the URI when it is shareable, all wrapped in the listening_to string. Without a
     * title only the URI is used. An item with neither yields an empty text.
     */
    private String buildNowPlayingText(AudioItem track) {
        // Returns "" for a null track.
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String trackInfo = title;
                // Parentheses are added only when at least one of artist, album or year is
                // present; the present values are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                // Append the URI if it can be shared
                if (track.hasShareableUri()) {
                    // trackInfo always starts with the non-empty title here, so a space always
                    // separates it from the URI.
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    String uri = track.uri;
                    trackInfo += uri;
                }
                nowPlayingText = trackInfo;
            }
            // No title, so fall back to the URI
            else {
                // With no title, the URI alone is used, if it is non-empty.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; an empty result stays "".
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new; the last URL stored in lastBadUrl is also not new, so it is not
        // queried again.
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Forgets the finished lookup, so onSaveInstanceState no longer stores it.
     */
    void closeTrackInfo() {
        loadTask = null;
        pendingItem = null;
    }

    /**
     * A new info dialog starts at its top.
     */
    void onShowTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to keep: showing dialog 2 prepares it from the fields.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Called when a lookup finishes or a live stream is skipped. It clears the lookup and, on the
     * handler, fills the dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;

        // Posting moves the dialog calls to the handler's thread even when a lookup callback calls
        // this.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the status dialog
                    removeDialog(3);

                    // Store the information we need to display in instance variables so it persists through a screen rotation
                    String shoutcastInfo = "";
                    // Stream info other than ShoutcastInfo.empty() adds the song title and a
                    // listener and bitrate summary.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // A non-empty song title is appended after two line separators; for
                        // example, item "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + lineEnd + lineEnd + info.getSongTitle()) : item.title;
                        // A status other than 0 counts as online.
                        shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so those dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set the flag and show the dialog
                    showingTrackInfo = true;
                    // Dialog 2 is prepared from the fields just set, through onPrepareDialog.
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout, which must contain the recycler view and the
        // music controls stub that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
