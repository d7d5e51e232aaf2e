/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat and a seek bar kept in step by broadcasts the
 * service sends on a LocalBroadcastManager. The track list is built straight from resource arrays
 * unless Playlist.isExpandable says otherwise. In that case Audio616574_PlaylistManager is asked
 * by intent to load, expand or save a JSON file, answers with broadcasts, and hands the result
 * over through its static getCurrentPlaylist. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so broadcast-driven
 * updates arrive only between those two calls. Per-item context menus set a track as a ringtone,
 * notification or alarm sound after permission checks, share it, show its tags or stream details
 * in a dialog, and manage cached downloads through AudioCacheService.
 */
package com.mivorio.dev920356.app1061173;

import android.Manifest.permission;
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

import java.io.IOException;

public class Audio616574 extends MivorioActivity implements View.OnClickListener, ItemListAdapter.ItemClickListener, ItemListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * A live stream whose uri equals this value is not queried for metadata, and empty stream info
     * is shown instead; the value survives recreation under the saved-state key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Text fields of the track info dialog, filled by the tag or stream lookup and written to
     * saved state so a recreated activity can show the dialog again; onPrepareDialog hides the
     * section of any field that is null or empty.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set to true when the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when bindService is called from onStart or playTrackAt, and reset only in onStop.
     * Together with serviceBound it keeps onStart from binding a second time while a connection is
     * still on its way.
     */
    private boolean bindPending;
    int appNameId = -1;
    /**
     * True when the track list comes from the playlist manager rather than straight from the
     * resource arrays; it decides whether onRestart reloads the list and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. It is saved and restored
     * so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that was made before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh action as soon as refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and list position of a ringtone request
     * waiting on a permission answer. A value of -1 in either field means nothing is pending, and
     * onActivityResult acts only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoadTask pendingCacheTask;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick presses on shuffle or repeat replace the
     * message on screen instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, and for shuffle and repeat when they are off. The initial values
     * hold only until applyThemeColors runs at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int swatchColor;
    private static MivorioActivity.ActivityThemeHelper themeHelper = new MivorioActivity.ActivityThemeHelper();
    private boolean serviceBound = false;
    /**
     * On connection the service reference is stored, the player UI is redrawn, and the playlist is
     * handed over or shared with the service. Any auto-play request that was waiting for the
     * service is then carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is reached through the binder's serviceRef. If that yields null,
            // audioService stays null and the steps below skip their service work.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused service that is already on this list should show a steady clock, so any
            // blinking started earlier is stopped.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }

            // Handover rules: a service with no playlist, or an empty one, is given this list. A
            // service already holding the same playlist gives its instance to the activity, so
            // both share one object and its current index. A service playing a different playlist
            // is left untouched.
            Playlist svcPlaylist;
            if (playlist != null && audioService != null) {
                svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    ItemListAdapter itemListAdapter = (ItemListAdapter)recyclerView.getAdapter();
                    if (itemListAdapter != null) {
                        itemListAdapter.setPlaylist(svcPlaylist);
                    }
                }

                // The AutoPlayTrack extra read in onCreate is carried out once the service is
                // available, then reset to -1 so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The icons are redrawn here because the mode getters can fall back on values held by
            // the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference and bindPending stays
            // set, so onStop still calls unbindService.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Once connected, the cache service is pointed at audio_cache.dat and given this activity's
     * own cache file to merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio616574_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // A cache task that was waiting on the connection is dropped along with it.
            pendingCacheTask = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible, which makes the clock
     * blink; blinkVisible holds the state for the next tick.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so it can still be null
            // when the first tick runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int lastRotation = -1;
    private boolean pendingPlaylistRefresh;
    private int autoPlayTrack = -1;
    /**
     * Ticks once a second while the service plays, reposting itself through the seek bar. The
     * chain ends by itself once isPlaying turns false, or once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int elapsedTime;

            if (audioService != null && seekBar != null) {
                elapsedTime = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the label then shows
                // 0:00 instead of a formatted time.
                if (elapsedTime != -1) {
                    seekBar.setProgress(elapsedTime);
                    setCurrentTimeText(TimeFormat.format(elapsedTime));
                } else {
                    seekBar.setProgress(elapsedTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * The last text passed to setTrackTitle. It is kept even while the title view is absent and is
     * saved across recreation; several checks compare it with the no_track string to tell an idle
     * title from a real one.
     */
    private String statusText;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616574_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent screen is offered only when the shared themeHelper reports
        // the material theme.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        // The broadcast manager is kept for the whole activity, because onStart registers
        // receivers on it and onStop unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616574_activity_title);

        // The music controls are inflated in place of the stub. NO_ID leaves the inflated root
        // with its own id, so later lookups of R.id.music_controls, such as the one in
        // onToolbarSwatchReady, find the controls themselves.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no room in the layout.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change. The other buttons only need a click listener.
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
        ImageButton imgBtn = (ImageButton)findViewById(R.id.prev);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton)findViewById(R.id.next);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the name as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppNames.getNameId(this);
        }

        // trackInfoActive becomes true when the info dialog was showing or a tag lookup was in
        // progress; it makes the playlist load below pass a max age of 0 instead of one day.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // The saved status text is shown at once, so a rotated screen keeps the title it had
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a list position to start when the service connects or the playlist
        // arrives. The default of -1 means no auto-play.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlaylistRefresh = false;
        // When the manager is idle there are two paths. An expandable list asks the manager to
        // load the stored JSON, passing a max age of one day, or 0 when track info was active. Any
        // other list is built at once from the four resource arrays.
        if (!Audio616574_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616574_track_types, R.array.Audio616574_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || trackInfoActive) {
                    loadPlaylistIfStale(0);
                } else {
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is set in expandPlaylist, so playlists built on either path carry
                // one key.
                expander.key = "Audio616574/playlist_1061173_920356_616574";
                expander = expander.loadResources(this, R.array.Audio616574_track_files,
                        R.array.Audio616574_track_titles,
                        R.array.Audio616574_track_descriptions,
                        R.array.Audio616574_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                // Only this path has a playlist during onCreate, so only it fills the adapter
                // here. The expandable path fills it later, when PlaylistManagerReceiver gets a
                // reply.
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags come from saved state when there is one. Only a
            // fresh start works them out again, and a running expansion brings the refresh spinner
            // back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio616574_track_types, R.array.Audio616574_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio616574_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is stored in lastRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors resolve the accent from the toolbar theme, since no
        // swatch colour is known yet.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a changed preference takes effect when
        // the user returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // The START intent binds the service with BIND_AUTO_CREATE and player type 0. The
        // connection completes later, in playerConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent startIntent = new Intent("com.mivorio.dev920356.app1061173.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so every start registers a fresh receiver exactly once.
        if (audioServiceReceiver == null) {
            // Create an IntentFilter to handle our broadcasts and grab an instance of our AudioServiceReceiver
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // spin up a ringtone receiver
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // spin up a BroadcastReceiver
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start audioService is still null here, so this shows the idle state;
        // onServiceConnected calls updatePlayerUi again once the service is bound.
        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position, player state and current track are stored on every pause, so
        // restoreListPosition can return to them later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list syncs it with the manager's stored status. EXPANDED
        // starts a new expansion, and SAVED reloads the file if it is older than a day.
        if (playlistExpandable) {
            AdManager.restart();
            final PlaylistStatus status = Audio616574_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag tells the rest of the activity that a configuration change is handing over an
        // instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is in progress; onCreate then treats track info as
        // active and forces a fresh playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY otherwise
        // holds only the value restored or reset when the dialog was filled.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio616574_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is reset together with serviceBound so the next onStart binds again. A bind
        // still connecting, or one whose service died, is released too.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            // remove the audioServiceReceiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // remove the playlistReceiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again when next needed. Clearing seekBar also ends
        // progressRunnable on its next tick.
        trackTitleView = null;

        seekBar = null;

        // The refresh spinner is collapsed and any pending request to show it is dropped, so a
        // stopped screen keeps no progress state.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A tag or stream lookup still running is cancelled, so its listener does not open dialogs
        // on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Blinking is stopped so its Runnable stops changing the time view.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int actionColor) {
        // A background colour of -1 means the swatch gave none, so the bar keeps its current
        // colour. actionColor goes on to applyThemeColors, where -1 means the colour is resolved
        // from the theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(actionColor);
    }

    /**
     * An actionColor of -1 takes the accent from the toolbar theme. Any other value is used as the
     * accent as given. If the toolbar_theme attribute resolves to 0, the accent keeps its previous
     * value.
     */
    private void applyThemeColors(final int actionColor) {
        if (actionColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = actionColor;
        }

        // By default the inactive states are the same as active
        inactiveColor = accentColor;

        // But update inactive color based on theme, if possible
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent colour.
        // Shuffle and repeat start with the inactive colour, and updateShuffleIcon and
        // updateRepeatIcon retint them by mode.
        ImageView imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(accentColor);
        }
        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(accentColor);
        }
        imgView = (ImageView)findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView)findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its own icon. Otherwise the item is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action is wanted. A refresh requested before
        // the menu existed is shown now, through startProgressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The radio item that matches the current shuffle mode is checked each time the
                // menu opens. SEQUENTIAL maps to off, and any other mode to on.
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // Repeat modes other than ONE_TRACK and ALL_TRACKS fall through to the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list, so
                // refreshAdapter can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items report not consumed, so the superclass also receives them after
                // the mode is set.
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off: {
                // Repeat items are handled only when a playlist exists; otherwise the selection
                // passes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.share: {
                // The share text comes from the service when it is prepared, and from the list's
                // current item otherwise. Example: now-playing text "X" and a shareable uri "u"
                // give listening_to("X") followed by " u". If both sources yield nothing, the app
                // name is used.
                String s = "";
                if (audioService != null && audioService.isPrepared()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, t);
                    }
                    AudioItem tr = audioService.getCurrentItem();
                    if (tr != null && tr.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += tr.uri;
                    }
                } else {
                    if (playlist != null) {
                        final int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            s = formatTrackLabel(currentItem);
                        }
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop action is sent as an intent to the service's own class, so it goes
                    // through the service's command handling.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default:
                consumed = false;
        }

        // A selection not consumed here still goes to the superclass, which decides the final
        // result.
        if (consumed || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        AudioItem item;

        // Each entry's group id names the action and its item id carries the list position;
        // onContextItemSelected decodes both. Here groups 1 to 4 and 6 are added, and only for a
        // valid index.
        if (playlist != null) {
            final boolean validIndex = playlist.isValidIndex(position);
            if (validIndex) {
                item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Setting a ringtone is offered only on devices that report telephony.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the list position stored when the context menu was built. An id of -1 is
        // treated as not consumed.
        final int position = item.getItemId();
        boolean consumed = false;
        if (position != -1) {
            consumed = true;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Sound types 1 to 3 first need the system write-settings grant. Without it,
                    // the user is sent to the settings screen, and onActivityResult resumes the
                    // request. With it, setRingtoneWithPermission goes on to check storage
                    // permission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String text;

                        // A missing playlist and a missing item each give their own error toast,
                        // and no share intent is started.
                        if (playlist != null) {
                            final AudioItem itemClicked = playlist.getItem(position);
                            if (itemClicked != null) {
                                text = formatTrackLabel(itemClicked);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem itemClicked = playlist.getItem(position);
                        if (itemClicked != null) {
                            // The item is remembered before the progress dialog opens, because
                            // onPrepareDialog starts the lookup from trackInfoItem.
                            trackInfoItem = itemClicked;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // cache
                    if (playlist != null) {
                        AudioItem itemClicked = playlist.getItem(position);
                        // Caching needs an item that is cacheable and not a live stream. A PLAY
                        // intent for this position is wrapped in a PendingIntent and passed along
                        // with the download request, so playback can be started once the file is
                        // ready. A second PendingIntent loads the playlist JSON.
                        if (itemClicked != null && itemClicked.isCacheable() && !itemClicked.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so it
                            // is not matched with an earlier PendingIntent that has the same
                            // intent.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = itemClicked.title;
                            final Intent autoPlayIntent = new Intent("com.mivorio.dev920356.app1061173.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio616574_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio616574_PlaylistManager.createLoadIntent(this, "Audio616574_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts it with the same uri and autoplay data.
                                if (cacheService != null) {
                                    cacheService.download(itemClicked.uri, false, true, pendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", itemClicked.uri);
                                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // prefetch
                    if (playlist != null) {
                        final AudioItem itemClicked = playlist.getItem(position);
                        // Prefetch runs the same download without an autoplay intent, and only for
                        // cacheable items that are not live streams.
                        if (itemClicked != null && itemClicked.isCacheable() && !itemClicked.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(itemClicked.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", itemClicked.uri);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel cache
                    // Cancelling needs the bound cache service; no intent fallback is sent.
                    if (playlist != null && cacheService != null) {
                        final AudioItem itemClicked = playlist.getItem(position);
                        if (itemClicked != null) {
                            cacheService.cancelDownload(itemClicked.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(position);
                    break;

                case 16: { // pause
                    // Pause applies only when the service holds this playlist and the position is
                    // its current track. The resume position is reset and auto-resume turned off
                    // first.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: { // stop
                    // Stop follows the same rule as pause: it acts only on the current track of
                    // the playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case 18: { // restart
                    if (audioService != null && playlist != null) {
                        boolean updatedCache = false;
                        // For the current track, the player seeks to 0 and the stored cache
                        // position is reset. For any other track, only the stored position is
                        // reset, and only if the cache service is bound. The list is redrawn only
                        // when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            updatedCache = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                updatedCache = true;
                            }
                        }

                        if (updatedCache) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: { // delete from cache
                    if (playlist != null) {
                        final AudioItem itemClicked = playlist.getItem(position);
                        if (itemClicked != null) {
                            // A bound cache service deletes the download directly; otherwise a
                            // DELETE intent starts the service with the same uri.
                            if (cacheService != null) {
                                cacheService.deleteDownload(itemClicked.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", itemClicked.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    consumed = false;
                    break;
            }
        }
        if (consumed) {
            return true;
        }
        // Groups this method does not know are passed on to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the service starts, because the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.action.SAVE", null, this, Audio616574_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", "Audio616574_playlist.json");
        Audio616574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager is given the file name and the max age. Its answer comes back through
     * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.action.LOAD", null, this, Audio616574_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", "Audio616574_playlist.json");
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616574_PlaylistManager.class);

        // An empty playlist carrying the key, source and current modes is handed to the manager
        // statically. The intent then supplies the ids of the four resource arrays to fill it
        // from.
        final Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(this);
        pending.key = "Audio616574/playlist_1061173_920356_616574";
        pending.source = Playlist.PlaylistSource.AUTOMATIC;
        pending.shuffleMode = getShuffleMode();
        pending.repeatMode = getRepeatMode();
        pending.activityClassName = getClass().getName();
        Audio616574_PlaylistManager.setCurrentPlaylist(pending.build());

        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616574_track_files);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616574_track_titles);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616574_track_descriptions);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616574_track_types);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", "Audio616574_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager writes the file itself, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is hidden again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
        showRefreshAction();
    }

    private void showRefreshAction() {
        // If the menu has not been created yet, the request is recorded and onCreateOptionsMenu
        // expands the action later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshAdapter() {
        // Nothing happens before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The first call creates the adapter, with this activity as click and context-menu
            // listener. Later calls swap in the new playlist.
            adapter = new ItemListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616574);
            recyclerView.setAdapter(adapter);
        } else {
            ItemListAdapter itemListAdapter = (ItemListAdapter)recyclerView.getAdapter();
            if (itemListAdapter != null) {
                itemListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean desiredPlaylistIsLoaded;
            // Auto-play runs only when the service is preparing, or paused on another playlist.
            // Example: with autoPlayTrack 3 and a preparing service, track 3 starts. If the
            // service is playing another list, nothing starts, but the request is still cleared.
            // Without a service, autoPlayTrack is kept for onServiceConnected.
            if (autoPlayTrack >= 0) {
                desiredPlaylistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !desiredPlaylistIsLoaded)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                desiredPlaylistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !desiredPlaylistIsLoaded)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingPlaylistRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file. The list position uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev920356.app1061173.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved value wins. getSavedRepeatMode substitutes OFF when nothing is stored, so the
        // playlist and service fallbacks run only when getPrefs yields null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode. An unstored value reads as SEQUENTIAL, so the fallbacks
        // matter only when there are no preferences.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // Enum valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored index the list scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The current track is carried over only when the service's list differs from the
                // activity's playlist field yet is the same playlist as newPlaylist. A service on
                // a different playlist makes the method return without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used if its item still matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by identity, then by uri. Example: the item at index 7 of the new list gives
                    // 7; an item not found gives -1, which setCurrentIndex never receives.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's player state, so list rows show the same state
                // as the player.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service receives the new list even when it had none, and its start position is
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // The request code is the sound type passed to requestPermissions, and a grant applies
            // to pendingTrackIndex. The pending pair is cleared afterwards for every code,
            // including ones handled by the superclass.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog stays open while a lookup runs. Cancelling it stops the task
                // and removes the dialog, so the next showDialog builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(Audio616574.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio616574.this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog either way clears showingTrackInfo, so saved
                                // state does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is set. A missing title shows
                // track_has_no_title, and each other section, with its heading and divider, is
                // hidden when its text is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; this restores the offset saved before recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem currentItem = trackInfoItem;
                if (currentItem != null) {
                    // Preparing the progress dialog starts the lookup. Live streams query stream
                    // metadata, other items read tags from an asset or a remote uri, and each path
                    // ends by showing the info dialog.
                    if (currentItem.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from
                        // lastBadUrl; otherwise empty stream info is shown straight away.
                        if (isNewUrl(currentItem.uri)) {
                            trackInfoItem = currentItem;
                            final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    showTrackInfo(currentItem, info);
                                }
                            };
                            final StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(currentItem.uri);
                        } else {
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = currentItem;
                        // The listener clears the lookup state and removes the progress dialog
                        // before filling the fields. An empty tag title falls back to the item
                        // title, and null info leaves artist, album and year empty.
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackTags info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                final String title = info != null ? info.title : null;
                                trackInfoTitle = title != null && title.length() > 0 ? title : currentItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = currentItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // The asset path adds the playlist folder when there is one. Example:
                        // folder "f" and uri "a.mp3" give "f/a.mp3".
                        if (currentItem.isAsset()) {
                            // local file
                            final AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                            trackInfoTask = assetLoader;
                            try {
                                final String uri = currentItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                assetLoader.execute(afd);
                            } catch (final IOException ioE) {
                                ioE.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The removal is posted rather than done inline, so it happens
                                // after the dialog being prepared has been shown.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // remote file
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(currentItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, for instance after recreation with no lookup in
                    // progress, the progress dialog is removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The lookup state is cleared right away, and the dialog work is posted to the handler created
     * with the activity. Example: item title "Station" and song "Song" give the title "Station",
     * two line separators, then "Song". The stream section lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty info is recognised by comparing with ShoutcastInfo.empty() by
                    // reference; in that case only the item title is shown and the stream section
                    // stays empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewUrl(final String uri) {
        // A null uri counts as not new, so it gets empty stream info and no query.
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * The item whose lookup is in progress. It is non-null only between a menu choice and the
     * lookup's end or cancellation.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    boolean showingTrackInfo;
    /**
     * The running lookup task, kept so it can be cancelled by the progress dialog or in onDestroy.
     */
    InfoLoadTask trackInfoTask;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen. It must differ from the sound-type codes 1 to 3
     * that storage permission requests use.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private void setRingtoneWithPermission(final int type, final int position) {
        // The pending pair is set first, because the rationale dialog, onRequestPermissionsResult
        // and onActivityResult all read it back.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the platform says a rationale should be shown, the user first sees an explanation
            // and OK then requests permission. Otherwise permission is requested at once, with the
            // sound type as the request code. Either way the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio616574.this,
                                        new String[] {permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage permission already granted, the sound is set straight away and the
            // pending pair cleared. A type outside 1 to 3 sets nothing.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen opens for this package. Its result comes back through
                        // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev920356.app1061173"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Returning with the grant goes through setRingtoneWithPermission again, so storage
            // permission is still checked before the sound is set.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The label is title followed by any of artist, album and year in parentheses, then the uri.
     * Title "T", artist "A", no album and year "Y" give "T (A, Y)". Without a title only the uri
     * is used; the result is wrapped in listening_to, and an empty one stays empty.
     */
    private String formatTrackLabel(final AudioItem item) {
        String trackText = "";

        if (item != null) {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            if (title != null && title.length() > 0) {
                trackText = title;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }

                // The uri is appended only when the item reports it as shareable. Example: "T (A,
                // Y)" with a shareable uri "u" becomes "T (A, Y) u".
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackText = item.uri;
            }
        }

        if (trackText.length() > 0) {
            trackText = getString(R.string.listening_to, trackText);
        }

        return trackText;
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The one listener serves both buttons and tells them apart by the which value; back or
        // outside touch goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(final View view) {
        Intent intent;

        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this list. Otherwise only
                // the local current index moves and the rows are redrawn; no playback starts.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            // Switching to SHUFFLE reorders the local list, and the service's list if it is a
            // different object. When both hold the same instance, it is shuffled only once, not
            // twice.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored as PLAYLIST_MODE, the key getSavedShuffleMode reads, so it takes
        // precedence on the next start.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused with new text on each
            // call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            // SHUFFLE only retints with the accent colour and keeps the current drawable. Every
            // other mode resets the drawable and uses the inactive colour.
            switch (mode) {
                case SEQUENTIAL:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imgBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service gets the mode first so the track now playing follows it; then the local
        // list, icon and REPEAT_MODE preference are updated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain
            // repeat drawable and differ only in tint, inactive for OFF and accent for ALL_TRACKS.
            switch (mode) {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isPlayingThis = isPlayingThisPlaylist();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's playback does not change this screen.
            if (isPlayingThis) {
                if ("com.mivorio.dev920356.app1061173.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED".equals(action)) {
                    final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.STATE"));
                    // Preparing shows the service's text, the pause button and a blinking 0:00.
                    // Playing redraws the whole player. Paused stops the blinking. Stopped resets
                    // to 0:00 and clears the title unless it already shows no_track. The rows are
                    // redrawn after every state change.
                    switch (playerState) {
                        case Preparing:
                            {
                                if (audioService != null) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                                updatePlayPauseButtons(true);
                                startBlinking();
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                                break;
                            }
                        case Playing:
                            {
                                updatePlayerUi();
                                updatePlayPauseButtons(true);
                                startBlinking();
                                break;
                            }

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                            break;

                        case Stopped:
                            {
                                // seekBar may have been cleared by onStop, so it is looked up
                                // again before being reset.
                                if (seekBar == null) {
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                            }
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev920356.app1061173.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        final String seekText = TimeFormat.format(seekPosition);
                        setCurrentTimeText(seekText);
                    }
                } else if ("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String currentText;
                    final String text = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.NOW_PLAYING_TEXT");
                    // Example: while the service is stopped and a real title is shown, new text
                    // blanks the title instead of replacing it. Null or empty text shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            currentText = "";
                        } else {
                            currentText = text;
                        }
                    } else {
                        currentText = getString(R.string.no_track);
                    }
                    setTrackTitle(currentText);
                } else if ("com.mivorio.dev920356.app1061173.broadcast.ERROR".equals(action)) {
                    final String error = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE");
                    // A non-null error message replaces the track title.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced. It is true when the
                // service has no playlist, or the same one as the old list, and it implies
                // audioService is non-null for the handover below.
                boolean desiredPlaylistIsLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes in use are read before the swap and then forced onto the loaded list,
                // so a stored list does not change the user's shuffle or repeat choice.
                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list, now carrying the current modes, is saved again.
                    savePlaylist();
                    if (desiredPlaylistIsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A stored list that could not be used is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean desiredPlaylistIsLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (desiredPlaylistIsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was found.
                hideRefreshAction();
            } else if ("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev920356.app1061173.Audio616574.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatus = intent.getStringExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only an expansion error hides the spinner; other statuses leave the screen
                    // unchanged.
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * A background pass that matches each list item's cache state with the files on disk and with
     * playback. activity must be set before execute, since doInBackground uses it without a null
     * check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio616574 activity;

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean changedItem = false;

            // Sync status displayed on current list with the cache
            if (activity.playlist != null && activity.cacheService != null) {
                // A file counts as available only on Wi-Fi, when its entry has a non-empty file
                // name, and when the file at getPath exists.
                final boolean onWifi = ConnectivityHelper.isWifiConnected();
                final boolean online = ConnectivityHelper.isConnected();

                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead of
                    // the service's current item.
                    final AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean currentItem = item.isSameItem(playingItem);

                        final boolean isKnown = activity.cacheService.hasItem(uri);
                        if (isKnown) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An item flagged as cached but not available is unflagged. A
                            // DOWNLOADED item that is not flagged is flagged when available, and
                            // reset to NONE otherwise.
                            if (cacheItem.cached) {
                                // If the file is no longer available, mark it unavailable
                                boolean isAvailable = onWifi &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new java.io.File(activity.cacheService.getPath(uri)).exists();
                                if (!isAvailable) {
                                    activity.cacheService.setCached(uri, false);
                                    changedItem = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = onWifi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new java.io.File(activity.cacheService.getPath(uri)).exists();
                                    if (isAvailable) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // While online, QUEUED items are sent to download again. An item still
                            // marked PLAYING or STREAMING that is no longer current is set to
                            // STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                // Send queued items to the cache service
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !currentItem)) {
                                // Reset state of item no longer playing
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changedItem = true;
                            }
                        }

                        // The current item's state is then taken from the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused. This overrides whatever the
                        // steps above set.
                        if (playingThis && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                final CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setStatus(uri, state);
                                changedItem = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changedItem = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file availability is reconciled, and any known item
                    // that reaches the update counts as a change.
                    final int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isKnown = activity.cacheService.hasItem(uri);

                        if (isKnown) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // If the file is no longer available, mark it unavailable
                                boolean isAvailable = onWifi &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new java.io.File(activity.cacheService.getPath(uri)).exists();
                                if (isAvailable) {
                                    continue;
                                }
                                activity.cacheService.setCached(uri, false);
                            } else {
                                final CacheItem.CacheState state = cacheItem.state;
                                if (state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean isAvailable = onWifi &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new java.io.File(activity.cacheService.getPath(uri)).exists();
                                if (isAvailable) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changedItem = true;
                        }
                    }
                }
            }

            return changedItem;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The list is refreshed only for an uncancelled pass that changed something.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void startBlinking() {
        // This needs the time view already found; before setCurrentTimeText has run once,
        // currentTimeView is null and blinking does not start.
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service, a playlist, and isSamePlaylist matching the service's current
        // list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service plays this list. Once prepared, the bar's
            // max is the track duration, and the service's text replaces the title only when none
            // is set or it shows no_track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int elapsedTime = audioService.getCurrentPosition();
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTimeText(TimeFormat.format(elapsedTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    elapsedTime = audioService.getDuration();
                    if (elapsedTime != -1) {
                        setTotalTimeText(TimeFormat.format(elapsedTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The once-a-second ticker starts only while playing; progressRunnable stops
                    // itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // A user drag seeks the player only while this list is playing, but the
                        // time label follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final int position = progress;
                            final String seekText = TimeFormat.format(position);
                            setCurrentTimeText(seekText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                        // nothing
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or a service on another list, the bar is disabled and the
                // screen shows a blinking 0:00 and no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The local index is set first so the list shows the chosen row even if no playback
            // starts.
            playlist.setCurrentIndex(position);
        }
        final ItemListAdapter itemListAdapter = (ItemListAdapter)recyclerView.getAdapter();
        final AudioItem item = itemListAdapter != null ? itemListAdapter.getItem(position) : null;
        // Playback starts only when the adapter has an item at that position and a service is
        // known. The service is given this playlist and the PLAY intent carries the index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", position);
            startService(startIntent);

            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            // If not connected to service, bind to it
            if (serviceBound) {
                updatePlayerUi();
            } else {
                // If the service is not bound yet, the start intent is reused to bind it, and
                // onServiceConnected then redraws the player.
                bindPending = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so the text survives into saved
        // state and later checks.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(final boolean showPauseButton) {
        // Pause is shown only when asked for and while this list is playing. Exactly one of the
        // two buttons is visible at a time.
        final boolean pauseIsVisible = showPauseButton && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseIsVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseIsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only the three RingtoneManager types have a name; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setAsRingtone(final int position, final int settingType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type, and reports back
        // through broadcasts that SetRingtoneReceiver listens for.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(settingType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_TYPE", settingType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(settingType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount does not.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

}
