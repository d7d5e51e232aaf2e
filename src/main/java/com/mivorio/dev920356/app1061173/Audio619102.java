/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with track
 * caching handled by AudioCacheService. The playlist is built straight from string-array
 * resources, or, when those resources are expandable, it comes from a playlist manager service
 * that loads a saved JSON file or expands the resources and reports back through local broadcasts.
 * onStart binds the playback service and registers three local receivers, and onStop unbinds,
 * unregisters them and may save the playlist, so service and manager updates reach the screen only
 * between those two calls. Shuffle and repeat modes are stored in a named preferences file and
 * applied both to the activity's playlist and to the service's playlist. Long-pressing a row
 * offers setting it as a ringtone, notification or alarm sound (after write-settings and storage
 * permission steps), sharing it, and showing its tags in a dialog that is filled by a background
 * task.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the list adapter, so onClick, onItemClick and onCreateItemContextMenu
 * all receive callbacks from the views wired in onCreate and from the adapter created in
 * refreshPlaylistAdapter.
 */
public class Audio619102 extends MivorioActivity implements View.OnClickListener, ItemListAdapter.ItemClickListener, ItemListAdapter.ContextMenuListener {
    /**
     * Passed to the playlist manager for load, save and expand requests, and to createLoadIntent
     * when a cached track is set to autoplay, so each of these reads or writes the same saved
     * playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio619102_playlist.json";
    /**
     * Merged into the cache service's state as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Audio619102_cache.dat";
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether this activity uses the "material" theme.
     */
    private static MivorioActivity.ActivityThemeHelper parentChecker = new MivorioActivity.ActivityThemeHelper();
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept and reused by showToast, so repeated shuffle or repeat taps replace
     * the shown text instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor are overwritten by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again with the swatch's action color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called; onStart checks both so it does not bind a second time while a
     * connection is still pending, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; all start enabled and nothing in this class turns them
     * off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blink runnable applies on its next tick; flipping it each tick makes the
     * elapsed time blink while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so task listeners post their dialog changes
     * here to touch views and managed dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is
     * consumed once, either when the service connects or when the adapter is refreshed, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the bind started in onStart or playTrack; on connect it reconciles the activity's
     * playlist with the one the service already holds before any autoplay starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service taken from its reference; the
            // code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Updates the seek bar, times and title first, so the screen reflects whatever the
            // service is already doing before the playlist is reconciled.
            updatePlaybackUi();
            // When the service is paused on this same playlist, the elapsed time starts blinking
            // right away rather than waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same playlist as
                // this one, the activity adopts the service's instance so both share one current
                // index, shuffle order and player state; a different playlist is left untouched in
                // the service.
                if (sp != null && sp.size() != 0) {
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it is given this activity's
                    // playlist, reset to start from position 0 without resuming.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay waits for the connection because playTrack does nothing without
                // audioService; an explicit track from the intent takes priority over the pending
                // refresh autoplay, which plays track 0, and both flags are cleared so the start
                // happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlayRefresh = false;
                } else if (pendingAutoPlayRefresh) {
                    playTrack(0);
                    pendingAutoPlayRefresh = false;
                }
            }
            // Refreshes the shuffle and repeat icons, since getShuffleMode and getRepeatMode can
            // fall back to the service once it is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here; serviceBinding stays set, so onStart does not
            // bind again until onStop resets both flags.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Connection for the cache service; once connected it points the service at its working file
     * and merges this activity's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A pending playlist task is dropped when the cache service goes away.
            pendingPlaylistTask = null;
        }
    };
    /**
     * The bound playback service; set on connect, cleared in onDestroy, and checked for null
     * before each use since binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; context menu actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The playlist shown in the list; replaced when the playlist manager broadcasts a loaded or
     * expanded playlist, or by the service's instance when both hold the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingPlaylistTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick flips the current time view between visible and invisible. blinkVisible holds
     * the state to apply on the next tick.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTime, so ticks before that lookup
            // change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms while the service reports it is playing; once playback
     * pauses or stops the chain ends, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int current = audioService.getCurrentPosition();
                // A position of -1 means the service has none yet, so the label shows 0:00 instead
                // of a formatted time.
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormat.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * These views are found lazily and cached; onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView, so they are looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored so playTrack only receives real indexes.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the menu just
                // shows a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, since setRingtone refuses the
            // ringtone type on devices without one.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm sound. The type and row index are
     * stored first so that onRequestPermissionsResult, which receives the type back as its request
     * code, knows which track to use. Example: "notification" on row 4 calls this with (2, 4) and,
     * once storage permission is granted, setRingtone(4, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionRequestCode = type;
        pendingPermissionAction = index;

        final int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, the request is made only after
            // the user confirms the dialog; declining or dismissing it clears the pending pair so
            // a later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio619102.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequestCode = -1;
                                    pendingPermissionAction = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionAction = -1;
                        }
                    });
            } else {
                // No explanation needed, so permission is requested at once; the pending pair
                // stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Permission is already held, so the sound is set right away and the pending pair is
            // cleared because no callback will follow.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * True only when Environment reports MEDIA_MOUNTED; setRingtone checks it before handing a
     * track to SetRingtoneService.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument, so
     * callers put their positive and negative logic in one switch.
     */
    private void showPermissionDialog(String rationaleMessage, final DialogInterface.OnClickListener permissionListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationaleMessage)
                .setPositiveButton(android.R.string.ok, permissionListener)
                .setNegativeButton(android.R.string.cancel, permissionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is treated as reachable only when the helper finds the "material" theme on
        // this activity.
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. On return the permission is checked again: if granted and a
     * request is pending, the ringtone flow continues into the storage permission step, otherwise
     * the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionAction != -1) {
                    setRingtoneWithPermission(pendingPermissionRequestCode, pendingPermissionAction);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the playlist's current index, or 0 without a playlist. Prev and next
     * go through the service only when it holds this playlist; otherwise only the local index
     * moves and the list is redrawn. Shuffle toggles between two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before the play intent is sent, so the track
                // index in the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, pressing prev or next only changes the
            // highlighted row here and does not start playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. Group 6 stores the track and
     * shows the progress dialog, whose onPrepareDialog starts the metadata fetch. Groups 1 to 3
     * need the write-settings permission first, then storage permission. Unknown groups and an id
     * of -1 go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Write-settings is already granted, so the flow moves on to the storage
                        // permission step.
                        setRingtoneWithPermission(1, position);
                    } else {
                        // Without write-settings the user is sent to the system screen first, and
                        // onActivityResult resumes the flow with the stored type and index.
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // error stays 0 when a share intent was built; any non-zero value is a string
                    // resource shown as a toast instead.
                    int error = 0;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            // buildNowPlayingText returns an empty string when the track has
                            // neither title nor uri, so the share falls back to a generic
                            // listening_to text with the app's name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }
                    if (error != 0) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: {
                // Cache the track and play it once it is available
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    // Only cacheable tracks that are not live streams can be downloaded; other
                    // rows do nothing here.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // intents that compare equal are not merged into one PendingIntent by the
                        // system.
                        int serviceId = IdGenerator.next();
                        Playlist playlistToPlay = this.playlist;
                        String title = track.title;
                        // The intent that will start playback once the download completes; it
                        // carries the track index, the playlist id and the manager's action prefix
                        // so the service can locate this playlist later.
                        Intent playbackIntent = new Intent("com.mivorio.dev920356.app1061173.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", position);
                        playbackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            playbackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playbackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio619102_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TITLE", title);
                        }
                        // Also wraps a load request for the saved playlist file, so the service
                        // can reload the playlist when playback is triggered from the download.
                        Intent loadPlaylistIntent = Audio619102_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playbackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, serviceId, playbackIntent, 0);
                        if (playbackPendingIntent != null) {
                            // A bound cache service takes the download with the autoplay intent
                            // directly; otherwise the same request is sent as a DOWNLOAD intent
                            // that starts AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, playbackPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay, either by direct call on the bound cache service
            // or through a DOWNLOAD intent.
            case 12:
                // Queue the track for caching
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            // Cancelling requires a bound cache service; without one the selection does nothing.
            case 13: {
                // Cancel caching
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both groups start the selected row through playTrack.
            case 14:
            case 15: {
                playTrack(position);
                break;
            }
            // Pause and stop act only when the service holds this same playlist and the selected
            // row is its current track, so choosing them on another row changes nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the track the service is on, playback seeks to 0 and the cache's stored position
            // is reset too; for any other row only the stored position is reset, which needs the
            // cache service. The list redraws only when something was reset.
            case 18: {
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, by direct call when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                // Delete the cached file
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub, buttons and list are wired first, then saved state is restored, then
        // the playlist source is chosen, and theme colors are applied last once every control
        // exists.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619102_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler, and later code calls
        // recyclerView.getAdapter() on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once and reused for the fallback share text.
        if (appNameId == -1) {
            appNameId = AppNames.getNameId(this);
        }
        // trackInfoActive is true when the track info dialog was open or a fetch was still running
        // when state was saved; it decides which max age is used for loading the playlist below.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoActive = this.showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored status text is shown right away, before the service connects and rewrites
            // the title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Reset so a refresh autoplay only happens when something sets it after creation.
        pendingAutoPlayRefresh = false;

        // When the playlist manager is idle, the playlist is either loaded from the saved file for
        // expandable resources or built here directly from the four resource arrays.
        if (!Audio619102_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619102_track_types,
                R.array.Audio619102_track_files);
            // One day is passed as the max age of the saved playlist. While a track info dialog is
            // being restored or fetched, 0 is passed instead.
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu. The load result
                // arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which triggers an expand.
                needRefreshAction = true;
                // Load static playlist before attempting refresh.
                loadPlaylist((!this.showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable resources are turned into a playlist synchronously with the
                // current modes, so the list is populated before the activity is first shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio619102/playlist_1061173_920356_619102";
                Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Audio619102_track_files,
                    R.array.Audio619102_track_titles, R.array.Audio619102_track_descriptions,
                    R.array.Audio619102_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is still working from before, so no new request is sent; on a fresh
            // start the expandable flag is derived again, and an expand in progress shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio619102_track_types,
                    R.array.Audio619102_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio619102_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so the toolbar theme's accent color is used.
        applyThemeColors(-1);
    }

    /**
     * Ids passed to showDialog and removeDialog; the info dialog shows results, the other shows
     * progress while they are fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Bundle keys for the track info dialog and the refresh state, written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * The content of the info dialog, kept in fields so it survives recreation and can be shown
     * again by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; saved with the activity state so the fetch can
     * restart after recreation, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask trackInfoTask;
    /**
     * The last live stream uri whose metadata came back null or empty; isNewUrl uses it to skip
     * fetching that uri again.
     */
    volatile String lastBadUrl;

    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are available.
     */
    private boolean pendingAutoPlayRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; enableRefreshAction and
     * disableRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh started before the menu existed, so onCreateOptionsMenu can show
     * the progress as soon as the item appears.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * The pending ringtone request type (1 to 3) and row index; -1 in both means no request is
     * pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionAction = -1;

    int appNameId = -1;

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string rather than a
                    // blank line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get stream metadata instead of file tags; a uri that already came
                // back empty goes straight to an empty info dialog without a network request.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackItem = item;
                        StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A null or empty result marks this uri in lastBadUrl, so the
                                // next request for it skips the network.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                showShoutcastInfo(item, info);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showShoutcastInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // The listener copies the tag values and then posts to the handler, so the
                    // progress dialog is removed and the info dialog shown on the main thread.
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackTags tags) {
                            final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Example: tags with an empty title fall back to the
                                        // playlist item's title, while empty artist, album and
                                        // year simply hide their sections.
                                        trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from the app's assets through a file descriptor; other
                    // tracks go to RemoteMetadataTask with their uri.
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(infoListener);
                        trackInfoTask = assetLoader;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder opens the uri as given.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetLoader.execute(getAssets().openFd(filePath));
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the info dialog still appears with
                            // only the item's own title and description.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Without a pending item nothing can be fetched, so the progress dialog is removed
                // in a posted runnable, after the current showDialog call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Keys in the named preferences file from getPreferences2; STATE_SHUFFLE_MODE stores the
     * shuffle mode's enum name under its key.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Example: with lastBadUrl "u1", "u2" is new and "u1" is not; a null url also counts as not
     * new, which leads to an empty info dialog.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending type and index, then asks the user to grant write-settings; confirming
     * opens the system screen for this package with request code 50, handled in onActivityResult,
     * while declining or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        pendingPermissionRequestCode = type;
        pendingPermissionAction = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev920356.app1061173"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use and its text
     * replaced on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; if the layout lacks it the call does nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll position before any autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ItemListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619102));
        } else {
            ItemListAdapter audioAdapter = (ItemListAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Autoplay starts only when the service is stopped, or paused on a different playlist.
        // Example: if the service is paused on this same playlist, nothing is restarted but
        // autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean canAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canAutoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlayRefresh) {
                boolean canAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canAutoPlay)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here, leaving pendingAutoPlayRefresh
                // unchanged.
                return;
            }
            pendingAutoPlayRefresh = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its listener does not post dialog changes after the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;
            }
            case R.id.share: {
                String trackDetails = "";
                // A prepared service supplies the share text: listening_to with its now-playing
                // text (unless that text is the no_track string), followed by the current item's
                // uri when it can be shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDetails = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackDetails.length() > 0) {
                            trackDetails += " ";
                        }
                        trackDetails += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDetails = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Every other case falls back to listening_to with the app's name, so the share
                // intent never carries empty text.
                if (trackDetails.length() == 0) {
                    trackDetails = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDetails);
                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the activity leaves the
        // foreground, so restoreListPosition finds them later.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu optionsMenu = shuffleMode.getSubMenu();
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu optionsMenu = repeatMode.getSubMenu();
            if (optionsMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = optionsMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.restart();

            PlaylistStatus result = Audio619102_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingTrackItem != null) {
            saveState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        saveState.putString(STATE_LAST_BAD7_HTML, lastBadUrl);
        saveState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                saveState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        saveState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        saveState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        saveState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        saveState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        saveState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        saveState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        saveState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        saveState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev920356.app1061173.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called at the end so the controls show the disabled state until the service connects and
        // calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio619102_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset together with serviceBound, so the next onStart binds again. A
        // bind still connecting, or one whose service died, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed because the manager's broadcasts can no longer reach
        // this activity once its receiver is unregistered.
        disableRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid index with an item, not a
     * live stream, and a phone radio for the ringtone type. Only when all pass is the item, its
     * folder and the type sent to SetRingtoneService; each failing check shows its own toast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved file if it is younger than maxAge milliseconds;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.LOAD", null, this,
                Audio619102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built from an expander holding the key, source, modes and
     * activity class name, plus the four resource array ids to expand. The manager saves the
     * result afterwards and reports PLAYLIST_EXPANDED, and the refresh progress is shown until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio619102_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio619102/playlist_1061173_920356_619102";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio619102_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619102_track_files);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619102_track_titles);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619102_track_descriptions);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619102_track_types);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        enableRefreshAction();
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both replace the playlist while
     * carrying over the current modes; LOADED also saves it again, while EXPANDED relies on the
     * manager's save and collapses the refresh progress. NOT_LOADED starts an expand, and an ERROR
     * with status ERROR_EXPANDING collapses the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either holds no playlist or holds the old one. Example: if the service is
                // playing another activity's playlist, this is false and that playlist is left in
                // place.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save current mode(s) to carry over to the new playlist object.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio619102_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIndicators();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save current mode(s) to carry over to the new playlist object.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio619102_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                disableRefreshAction();
            } else if (!"com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both call sites assign the playlist field before calling, so here playlist and
        // newPlaylist refer to the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is a different instance of the same playlist, the
                // service's current track is located in the new list: by the service playlist's
                // index if the item there matches the service's current item, otherwise by item,
                // then by uri. Example: the service is on "b.mp3" and the new list has it at index
                // 5, so index 5 becomes current.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied across, and the service always receives the new
                // instance; it is only skipped above when the service holds an unrelated playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the title survives in saved
        // state and is shown again after recreation.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item adds a space and its uri. Without a title, only the uri is used, and a result that is
     * not empty is passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song" with album "B" and no artist or year gives "Song (B)";
                // with only a year "1999" it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through a static setter before the SAVE intent is
        // sent, since the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio619102.PlaylistManager.action.SAVE", null, this,
                Audio619102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio619102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keys in the activity's own preferences from getPreferences, separate from the named file
     * that stores the modes.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, so 0 is stored instead; the playlist's player
            // state name and current index are stored alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, shared by every instance of this
     * activity.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev920356.app1061173.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The common gate for transport controls and broadcasts: true only when the service holds a
     * playlist that isSamePlaylist reports as this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looks up the seek bar if it was dropped in onStop, rewinds it and resets the elapsed label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so playback started from
     * another screen does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.STATE");
                // Preparing and Playing show the pause button and end any blinking; Stopped
                // rewinds and clears the title unless it shows no_track; Paused shows the play
                // button and starts blinking. The list is redrawn after every state change.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeLabel();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev920356.app1061173.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while the service is stopped, a real
                // title is replaced by an empty one instead of the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev920356.app1061173.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev920356.app1061173.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetTimeLabel() {
        // Blinking can leave the time view invisible, so it is made visible again when the
        // blinking stops.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Example: stream "Radio X" with song title "Tune" gives the title "Radio X", two line
     * separators, then "Tune"; the stream section lists online status, listener counts and
     * bitrate. Artist, album and year are cleared so those sections hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String description;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title);
            description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSep +
                    getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared before the dialogs are swapped, so a later save
        // does not restart the fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SHUFFLE keeps whatever icon is already set and only recolors it with the active
            // color.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's playlist is shuffled in place; the service's playlist is shuffled only
        // when it is a different instance, so a shared instance is not shuffled twice. The mode is
        // then saved in the named preferences file.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist mp = null;
        if (audioService != null) {
            mp = audioService.getPlaylist();
        }
        if (mp != null) {
            mp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !mp.isSameInstance(playlist)) {
                    mp.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins over the playlist and the service. Since loadShufflePref
        // returns SEQUENTIAL when nothing is stored, the fallback chain runs only when the
        // preferences object itself is null.
        Playlist.ShuffleMode mode = loadShufflePref();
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

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            String modeName = preferences.getString(STATE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    // ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the
                    // plain repeat icon and differ only by color.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then to the activity's playlist, and is then persisted,
     * so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same priority as getShuffleMode: the stored preference first, with OFF as its default
        // when nothing is stored.
        Playlist.RepeatMode mode = loadRepeatPref();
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

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String modeName = preferences.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private void enableRefreshAction() {
        // If the refresh item does not exist yet, startProgressWhenReady records the request and
        // onCreateOptionsMenu expands the item once it is created.
        boolean waitForActionAvailable = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForActionAvailable = false;
        }
        startProgressWhenReady = waitForActionAvailable;
    }

    private void disableRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only while the service holds this playlist, and exactly one of the play
        // and pause buttons is visible at a time.
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop drops the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With a prepared service the bar's maximum is the duration, and position, totals
                // and the title are filled in; the title is replaced only when none is shown yet
                // or it reads no_track, so an error text set by a broadcast stays.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener acts only on user drags; progress set by code passes fromUser false
                // and causes no seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service or another playlist: the controls are disabled and reset to zero, the
                // title shows no_track and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 takes the accent color of the toolbar theme; any other value is the swatch's action
        // color. Transport buttons and time labels get the active color, while the shuffle and
        // repeat indicators start with the inactive color derived from it.
        if (swatchColor == -1) {
            int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeToolbar != 0) {
                activeColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeToolbar));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeToolbar != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeToolbar), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void playTrack(int index) {
        // The local current index is set first, so the row is marked even when nothing can be
        // played yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        ItemListAdapter plAdapter = (ItemListAdapter) recyclerView.getAdapter();
        AudioItem item = (plAdapter != null ? plAdapter.getItem(index) : null);
        // Playback needs both an item at that index in the adapter and a bound service; without
        // either, only the index changes.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the service, then bind to it if not yet bound
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind, and the connection
            // callback then updates the controls; when bound, the controls update right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Audio619102 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable comes from the Wi-Fi check and storageWritable from the general
                // connection check; a cached flag is kept only while storageAvailable is true and
                // the file exists.
                boolean storageAvailable = ConnectivityHelper.isWifiConnected();
                boolean storageWritable = ConnectivityHelper.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Each cached item whose file is missing loses its cached flag, DOWNLOADED
                    // items become cached or go back to NONE, QUEUED items are downloaded again
                    // when storageWritable is true, and PLAYING or STREAMING items that are not
                    // the current track become STOPPED. The loop stops early once the task is
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other player
                            // state its status is left unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags are reconciled; playing
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
