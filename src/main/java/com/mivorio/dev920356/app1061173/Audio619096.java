/*
 * Shows one playlist of audio tracks and drives a bound AudioService from it. Expandable playlists
 * come from the Audio619096_PlaylistManager service through LOAD, EXPAND and SAVE intents, and the
 * result returns as a local broadcast. Other playlists are built directly from resource arrays in
 * onCreate. Control buttons and list taps send action intents to AudioService, whose state and
 * position broadcasts update the seek bar, time labels, title and play/pause buttons. onStart
 * binds the service and registers the receivers, onServiceConnected reconciles this playlist with
 * the one the service holds, and onStop saves, unbinds and unregisters again.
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
 * Listens to its own control buttons and serves as the ItemListAdapter's click and context-menu
 * listener; refreshPlaylistView passes this instance for all three adapter callbacks.
 */
public class Audio619096
        extends MivorioActivity
        implements View.OnClickListener, ItemListAdapter.ItemClickListener, ItemListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Ids for the managed dialogs created by onCreateDialog and filled by onPrepareDialog;
     * showDialog with one of these values runs both.
     */
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is also what starts a lookup: onPrepareDialog reads pendingTrackItem and
     * launches the matching metadata task.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Each of these four flags decides both whether onCreateItemContextMenu adds its entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True puts the share item on the toolbar as an action with an icon; false removes it from the
     * options menu.
     */
    private boolean shareInOptionsMenu = true;

    /**
     * These kinds double as permission request codes, so onRequestPermissionsResult switches on
     * the same values; pendingRequestCode holds one of them while a request is open.
     */
    private final static int SET_AS_RINGTONE = 1;
    private final static int SET_AS_NOTIFICATION_SOUND = 2;
    /**
     * setRingtoneWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the
     * RingtoneManager ringtone, notification and alarm types.
     */
    private final static int SET_AS_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult cannot confuse it with a runtime permission request.
     */
    private final static int MANAGE_WRITE_SETTINGS_REQUEST = 50;


    /**
     * Receives AudioService's local broadcasts. onStart registers it for the five actions in its
     * filter and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string is compared with equals against literal constants, so a null
            // action simply matches no branch.
            String action = intent.getAction();

            // Only react while this activity's playlist is the one in the service.
            if (!isCurrentPlaylistPlaying()) {
                // The service may be busy with a different playlist; its state must not move this
                // screen's seek bar or buttons.
                return;
            }

            if ("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED".equals(action)) {
                // The extra carries the name of a PlayerState constant; valueOf below needs an
                // exact constant name.
                String sPlayerState = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.STATE");

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sPlayerState);
                switch (state) {
                    // Preparing: the title comes from the service, the pause button shows because
                    // the playlist is current, and progress and current time go back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeLabel();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi sets the seek bar maximum to the duration, shows the
                        // position and, while playing, schedules progressRunnable.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stops any paused-state blinking and leaves the time label visible.
                        resetTimeLabel();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button; the blinker then toggles the current-time
                        // label on each tick until resetTimeLabel stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop nulls progressBar, so the view is looked up again if a broadcast
                        // arrives before refreshPlaybackUi reassigns it.
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeLabel();

                        // The title is cleared only when it shows a track; if it already reads
                        // no_track that placeholder stays.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows redraw after every state change, so the adapter can mark the new playing or
                // paused row.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position uses the same units as the seek bar maximum (getDuration)
                    // and as TimeFormat; a missing extra reads as 0.
                    int progress = intent.getIntExtra("com.mivorio.dev920356.app1061173.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes no_track. When the service is stopped and a track
                // title is showing, the new text is blanked instead, matching the Stopped branch
                // above.
                String text = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.NOW_PLAYING_TEXT");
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
            } else if ("com.mivorio.dev920356.app1061173.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev920356.app1061173.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without the extra leaves the
                // title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        /**
         * Has no work to do: onReceive is empty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Audio619096_PlaylistManager. The new playlist is fetched from its
     * static getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Its onReceive handles the manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR
         * broadcasts; onStart registers it and onStop unregisters it.
         */
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compares the old playlist with the service's before the field is replaced. A
                // service holding no playlist counts as current, so it receives the loaded list.
                boolean playlistIsCurrent = true;

                // Without a service, only load the playlist and leave the service alone.
                if (audioService == null) {
                    playlistIsCurrent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        playlistIsCurrent = false;
                    }
                }

                // Read before playlist is reassigned: getRepeatMode and getShuffleMode fall back
                // to the current playlist's modes when no preferences are available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result back through its static getCurrentPlaylist, not
                // through the intent; null leaves the screen as it was.
                Playlist newPlaylist = Audio619096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved repeat and shuffle modes to the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track and player state
                    // over into the new list before the service receives it.
                    syncServicePlaylist(playlist);

                    // The adapter is created or given the new list, the scroll position is
                    // restored, and any pending auto-play runs there.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list straight back through the manager, so the file stores
                    // the repeat and shuffle modes applied above.
                    savePlaylist();

                    // Runs after syncServicePlaylist, so a current service ends up holding this
                    // instance with its start position reset to zero.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The service state may have changed through the handover, so the seek bar,
                    // times and buttons are redrawn.
                    refreshPlaybackUi();

                    // A paused service playing this list should blink the time label, as the
                    // Paused broadcast would have made it.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist (for example an age over the limit): the list is
                // rebuilt from resources, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but there is no savePlaylist here because
                // expandPlaylist asked the manager to save after expanding.
                boolean playlistIsCurrent = true;

                // Without a service, only load the playlist and leave the service alone.
                if (audioService == null) {
                    playlistIsCurrent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        playlistIsCurrent = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio619096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved repeat and shuffle modes to the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // As in the LOADED branch, the service's current track is carried into the
                    // expanded list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the spinner that expandPlaylist started, even if the manager returned no
                // playlist.
                stopRefresh();
            } else if ("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by stopping the refresh spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; neither
     * branch of onReceive acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * -1 means the string id for the app name has not been resolved; onCreate resolves it once,
     * and the share paths use it for their fallback text.
     */
    int appNameId = -1;

    /**
     * Storage-permission step of setting a track as a sound. The kind and track index are stored
     * first so the dialog or permission callback can finish the job later. If the permission is
     * held, setAsSound runs at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int soundIndex) {
        pendingRequestCode = ringtoneType;
        pendingPermissionArg = soundIndex;

        // WRITE_EXTERNAL_STORAGE is checked here; the write-settings permission has already been
        // checked by the caller or by onActivityResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial: an explanation dialog comes first, and the system
            // request only follows OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored kind (1, 2 or 3), which
                                        // onRequestPermissionsResult uses to pick the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio619096.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Cancel or any other button drops the pending request so
                                        // onActivityResult cannot replay it.
                                        pendingRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside touch also drops the pending request.
                                pendingRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // No explanation needed: the system dialog is asked for directly, and the answer
                // arrives in onRequestPermissionsResult with this kind as its code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held. A kind other than 1, 2 or 3 sets nothing, and the pending
            // pair is cleared either way.
            switch (ringtoneType) {
                case SET_AS_RINGTONE: {
                    setAsSound(soundIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_AS_NOTIFICATION_SOUND: {
                    setAsSound(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_AS_ALARM_SOUND: {
                    setAsSound(soundIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Static, so one helper serves all instances; isParentReachable asks it whether this activity
     * has the material theme.
     */
    private static MivorioActivity.ActivityThemeHelper themeChecker = new MivorioActivity.ActivityThemeHelper();

    /**
     * Set true when a configuration change retains state and false again in each onPause.
     */
    private boolean configChanging;
    /**
     * The toolbar refresh item. It is set only while needRefresh keeps it in the menu, and
     * startRefresh and stopRefresh expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists. It is saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request that arrived before the menu existed; onCreateOptionsMenu
     * replays it. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Kind and track index of a sound request waiting for a permission; -1 in both means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Whether the playlist is built by the manager service (load or expand) rather than directly
     * from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Reads the stored repeat mode, defaulting to OFF. null comes back only if the preferences
     * object is missing, so callers use their fallbacks only then.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored value is an enum name written by setRepeatMode; valueOf needs it to match
            // a RepeatMode constant exactly.
            String sMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(sMode);
        }

        return rm;
    }

    /**
     * Preference first, then the current playlist, then the service, then OFF. With preferences
     * available the stored or default value always wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadRepeatMode();

        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Shuffle counterpart of loadRepeatMode: key PLAYLIST_MODE, default SEQUENTIAL, written by
     * setShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(sMode);
        }
        return sm;
    }

    /**
     * Same fallback chain as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = loadShuffleMode();

        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed storage makes setAsSound refuse with a
     * toast.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only M and later
     * need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
        // as no phone, which hides the ringtone entry and makes setAsSound refuse ringtones.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Stores the pending kind and index, then on OK opens the system write-settings screen for
     * this package. onActivityResult resumes with the stored pair, which leads to the
     * storage-permission check next.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int soundIndex) {
        pendingRequestCode = ringtoneType;
        pendingPermissionArg = soundIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own
                        // toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev920356.app1061173"));
                        // The result comes back to onActivityResult under
                        // MANAGE_WRITE_SETTINGS_REQUEST.
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619096_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up navigation is offered only when the activity has the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    /**
     * Sets up the controls and list, restores the track-info and refresh state from the bundle,
     * and starts the playlist load or build. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Must be set before onStart, which registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619096_activity_title);

        // Bind our controls to xml
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; without the stub the buttons below
        // are simply not found and stay unwired.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached; each lookup and listener is null-guarded, so a layout
        // without a control just leaves it inert.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is not null-checked here; the audio_main layout must contain the recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Every row has the same height from its own layout, so changes in item count do not
        // resize the list view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the name has not been resolved yet.
        if (appNameId == -1) {
            appNameId = AppNames.getNameId(this);
        }
        // Marks that a track lookup was in flight before recreation; it shortens the playlist age
        // limit below.
        boolean trackInfoActive = false;

        // These keys match onSaveInstanceState. The managed dialogs come back on their own, and
        // onPrepareDialog uses the restored fields to fill the info dialog or restart the lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was showing; onPrepareDialog starts a
            // new lookup for it.
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Reapplied by onPrepareDialog after layout through a posted scrollTo.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text before the service connects, so the title does not flash
            // back to empty.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Replayed by onCreateOptionsMenu when the menu is built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // -1 means no auto-play. The track is played by whichever of refreshPlaylistView or
        // onServiceConnected first has both a playlist and a service.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
        }
        // Cleared on every create; refreshPlaylistView and onServiceConnected only play track 0
        // for it when it is true.
        autoPlayPending = false;

        // If the manager is mid-load (such as after rotation) no new request is sent; the pending
        // broadcast delivers the result.
        if (!Audio619096_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; an expandable list is loaded and saved
            // through the manager instead of being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619096_track_types, R.array.Audio619096_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu so the user can rebuild the list.
                needRefresh = true;

                // Maximum age of the saved playlist: one day. It is 0 when the track-info dialog was
                // showing or a lookup was pending.
                long maxAge = (!(showingTrackInfo || trackInfoActive)) ? DateUtils.DAY_IN_MILLIS : 0;

                // With age 0, a track-info dialog or lookup from before recreation does not get
                // the one-day cached list.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable list: built synchronously from the four resource arrays with the
                // same key the manager uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as in expandPlaylist, so playlists built either way are recognised as
                // the same playlist by the service.
                expander.key = "Audio619096/playlist_1061173_920356_619096";
                Playlist.PlaylistExpander tracks = expander.loadResources(this, R.array.Audio619096_track_files, R.array.Audio619096_track_titles, R.array.Audio619096_track_descriptions, R.array.Audio619096_track_types);
                // The stored shuffle and repeat modes are applied before build so the new list
                // starts in them.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // Without a bundle the flags must be computed; with one, needRefresh and
            // playlistExpandable were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio619096_track_types, R.array.Audio619096_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand is running in the manager, so the spinner shows until the EXPANDED or
            // ERROR broadcast stops it.
            if (Audio619096_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display's rotation at creation is kept in displayRotation.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
        // later calls it with a real accent.
        applyThemeColors(-1);
    }

    /**
     * Colours the controls. Play, pause, prev, next, title and both time labels get the accent;
     * the shuffle and repeat indicators get the inactive tint until updateShuffleIcon and
     * updateRepeatIcon recolour an active mode.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means derive the accent from the toolbar theme. If no toolbar_theme attribute
        // resolves, this.accentColor keeps its earlier value.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The tint falls back to the accent itself when no toolbar theme resolves.
        tintColor = this.accentColor;
        // The inactive colour is derived from the accent under the toolbar theme, so
        // disabled-looking indicators match it.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), this.accentColor);
        }

        // SRC_IN replaces the icon's colours with the filter colour while keeping its alpha shape.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive tint; the icon updaters switch an active mode to the
        // accent.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks the manager to read the saved playlist file. The answer arrives as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.action.LOAD",
                null,
                this,
                Audio619096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME",
                "Audio619096_playlist.json");
        // Age limit in milliseconds: one day from onCreate or onRestart, or 0 when recreated
        // around a track-info dialog.
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The playlist built
     * from key, modes and owner is handed over through setCurrentPlaylist before the service
     * starts.
     */
    private void expandPlaylist() {
        // Uses the application context so the request does not hold a reference to this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio619096_PlaylistManager.class);

        // The shell playlist carries only key, modes and owner class; the manager fills in the
        // tracks from the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio619096/playlist_1061173_920356_619096";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Must run before startService, because the manager reads the shell from this static and
        // not from the intent.
        Audio619096_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619096_track_files);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619096_track_titles);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619096_track_descriptions);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619096_track_types);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME",
                "Audio619096_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Spins the refresh item now, or remembers the request if the menu does not exist yet.
        startRefresh();
    }

    /**
     * Called after a load and from onStop; the manager writes the list to the same file that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.action.SAVE",
                null,
                this,
                Audio619096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev920356.app1061173.PlaylistManager.extra.FILENAME",
                "Audio619096_playlist.json");
        // The playlist travels through setCurrentPlaylist, not the intent, so it must be set
        // before startService.
        Audio619096_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager is expected to answer with PLAYLIST_SAVED, which the receiver ignores.
        startService(intent);
    }

    /**
     * Puts the current playlist into the list and restores the saved scroll position. When a
     * service is bound, it then carries out any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ItemListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio619096));
        } else {
            ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved first visible row is applied after every playlist change.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Plays autoPlayTrack only if the service is stopped, or paused on another playlist.
            // For example, AutoPlayTrack 3 with the service paused on this list plays nothing, and
            // the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = true;

                Playlist servicePlaylist = audioService.getPlaylist();
                // Identity comparison by isSamePlaylist, not item contents.
                playlistIsCurrent = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not it played, so the intent extra acts once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                // Same rule as above but starts at track 0.
                if (autoPlayPending) {
                    boolean playlistIsCurrent = true;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistIsCurrent = playlist.isSamePlaylist(servicePlaylist);

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistIsCurrent)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Request to play from track 0 once a service is available; set false in onCreate.
     */
    private boolean autoPlayPending;

    /**
     * DIALOG_TRACK_INFO is the info dialog and DIALOG_GETTING_TRACK_INFO the progress dialog shown
     * during a lookup. Both are managed dialogs whose content is filled in by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate because the lookup tasks report only completion, not progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling abandons the running lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed instance, so it is neither
                            // restored after recreation nor shown again by accident.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                break;
            }
        }
        // Ids other than the two known ones go to the base Activity.
        return super.onCreateDialog(id);
    }

    /**
     * Root of the inflated info layout; null until DIALOG_TRACK_INFO has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved from the live view in onSaveInstanceState and
     * reapplied after layout; new content resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; it lets onPrepareDialog fill the views and survives
     * recreation through the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The track whose metadata is being fetched; non-null means a lookup is running, and it is
     * parcelled so the lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Dialog contents. Null or empty hides the heading, rule and text of that row; all six values
     * are saved across recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Fills the info dialog from the trackInfo fields, or starts the lookup for the progress
     * dialog. It runs on every showDialog, not only the first.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Only the two ids below are handled; other ids need no preparing.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // When the flag is false the views are left as they were, since the content is
                // stale.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows the track_has_no_title string rather
                            // than a blank line.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        // Each optional row is three views that show or hide together: heading,
                        // rule and text. Artist, album, year, stream info and description all
                        // follow this pattern.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Only the description can be long enough to scroll, so the saved
                                // scroll offset is applied here.
                                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    // Posted because the ScrollView has not been laid out while
                                    // the dialog is prepared; an immediate scrollTo would be
                                    // clamped to zero.
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Starts the lookup in one of three ways: stream metadata for live streams, file tags
            // for bundled assets, or remote tags for any other URI. Each path ends in showing
            // DIALOG_TRACK_INFO.
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied to a final local so the anonymous callbacks below can use it after the
                // field is cleared.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A stream URL that last returned nothing (lastBadUrl) is not queried
                        // again; it gets empty info at once.
                        if (isNewUrl(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    // A null or empty result marks the URL as bad, so the next
                                    // lookup for this stream skips the query.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        lastBadUrl = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            // Kept so cancelling the progress dialog or destroying the activity
                            // can cancel the task.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(trackItem.uri);
                            return;
                        }
                        // A known-bad or null URL: empty info is shown directly, and showTrackInfo
                        // still closes the progress dialog.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackItem = trackItem;
                    // Shared by the asset and remote tag paths. It closes the progress dialog and
                    // fills the info fields from the tags, taking the title from the playlist item
                    // when the tag is empty.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackTags tags) {
                            String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // Example: an empty title tag on an item titled "Intro" shows "Intro".
                            trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            // Tag results have no stream statistics, so that row is hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (trackItem.isAsset()) {
                        // Reads tags from the asset through a file descriptor.
                        AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // uses the URI as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            // The asset could not be opened as a descriptor; the dialog still
                            // appears, with the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                            // Return also skips the remote lookup below; an asset URI is not
                            // fetched over the network.
                            return;
                        }
                    }
                    // Any non-asset, non-stream URI is read by the remote tag task.
                    RemoteMetadataTask urlTask = new RemoteMetadataTask(listener);
                    trackInfoTask = urlTask;
                    urlTask.execute(trackItem.uri);
                    return;
                }
                // Nothing to look up (for example after a cancel); removal is posted so it runs
                // after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * A null URL counts as not new, so a stream without a URL gets empty info instead of a query.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Forgets the finished lookup, so onSaveInstanceState no longer stores it.
     */
    void clearLoadingState() {
        // Called once a lookup is done or abandoned.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A new info dialog starts at its top.
     */
    void populateTrackInfoViews() {
        // The previous track's offset must not carry over.
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to keep: showing dialog 2 prepares it from the fields.
     */
    void updateTrackInfoState() {
    }

    /**
     * Entry point for stream results delivered to the activity; it goes through the same display
     * path as the task callback.
     */
    void onShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        showTrackInfo(item, info);
    }

    /**
     * Shows the info dialog for a stream or failed lookup. Lookup state clears at once; the dialog
     * work is posted to the main-thread handler so it runs after the calling callback returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is not restored
                    // after recreation.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // The empty() instance is compared by reference, and it counts as no
                    // information just like null.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        String detail = null;

                        // With a current song the title gets a blank line and the song underneath;
                        // "Radio" and "Song" give "Radio", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online.
                        detail = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Builds five lines — status, current and unique listeners, peak, maximum
                        // and bitrate — joined by the platform line separator, with no trailing
                        // separator.
                        shoutcastInfo = detail + eol;
                        detail = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += detail + eol;
                        detail = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += detail + eol;
                        detail = getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += detail + eol;
                        detail = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo += detail;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no tags, so the artist, album and year rows hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views rather than
                    // skipping them.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the service's
     * path for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk, the
     * connection type and the playback state. It returns true if any record changed, and only then
     * does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio619096 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;

            // With no playlist or no cache service there is nothing to compare, and false means no
            // redraw.
            if (activity.playlist != null &&
                activity.cacheService != null) {

                // Keeping cached files requires Wi-Fi, while queued downloads may start on any
                // connection.
                boolean allowCacheStorage = ConnectivityHelper.isWifiConnected();
                boolean allowCacheDownload = ConnectivityHelper.isConnected();

                // With a service, rows are also matched against the playing track; without one,
                // only the cached flags are checked.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against an empty item.
                    AudioItem playingTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Checked on each row so cancel(true) from onStop ends the pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isTrackPlaying = item.isSameItem(playingTrack);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // A record marked cached loses the mark when Wi-Fi is off or the file
                            // is gone.
                            if (ci.cached) {
                                if (!(allowCacheStorage && activity.cachedFileExists(url))) {
                                    activity.cacheService.setCached(url, false);
                                    result = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached only on Wi-Fi with the file
                                // present; otherwise its state goes back to NONE.
                                if (allowCacheStorage && activity.cachedFileExists(url)) {
                                    activity.cacheService.setCached(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // Uses the state read before the updates above.
                            CacheItem.CacheState state = ci.state;
                            // A queued item starts downloading only if it is cacheable and not a
                            // live stream.
                            if (allowCacheDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isTrackPlaying)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (isPlaylistPlaying && isTrackPlaying) {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Neither playing nor paused, so the current row's record is left
                                // unchanged.
                                continue;
                            }

                            activity.cacheService.setStatus(url, newState);
                            result = true;
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // A cached file that is still usable needs no change; continue also
                            // skips the result flag.
                            if (ci.cached) {
                                if (allowCacheStorage && activity.cachedFileExists(url)) {
                                    continue;
                                }
                                activity.cacheService.setCached(url, false);
                            } else {
                                // Only DOWNLOADED records are reconciled when no service is bound.
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCacheStorage && activity.cachedFileExists(url)) {
                                    activity.cacheService.setCached(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            // Each branch that reaches here changed one record.
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass or one with no changes leaves the list as it is.
            if (!isCancelled() &&
                result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The running cache pass; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. Together with serviceBound it stops onStart from binding
     * twice and tells onStop to unbind.
     */
    private boolean bindRequested = false;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded when the user comes back.
        if (playlistExpandable) {
            AdManager.restart();

            // The last status the manager recorded decides the reload: EXPANDED rebuilds, SAVED
            // reloads the file with a one-day limit, and any other status does nothing.
            PlaylistStatus status = Audio619096_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio service and registers the three receivers. It then draws the controls from
     * the current state, showing stopped controls until the service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind still pending from playTrack or an earlier start is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // go with the bind intent.
            Intent serviceIntent = new Intent("com.mivorio.dev920356.app1061173.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created once per start; onStop unregisters it and nulls the field so
        // the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev920356.app1061173.broadcast.ERROR");
            // Local broadcasts still match against the filter's categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev920356.app1061173.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev920356.app1061173.Audio619096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses audioService as it stands before this start's bind has connected;
        // onServiceConnected draws again once the service is available.
        refreshPlaybackUi();
    }

    /**
     * Saves what onCreate restores under the same keys: lookup state, dialog contents, refresh
     * flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is parcelled so the lookup restarts after recreation.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the field's last value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner state and the expandable flag survive so the menu and onCreate can skip their
        // checks.
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; the flag is reset in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Named, private file shared by all instances; holds REPEAT_MODE and PLAYLIST_MODE. The list
     * position lives in the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev920356.app1061173.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class and separate from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 when nothing was saved, so the list starts at the top.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's player state and current index,
     * into the activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list; 0
            // is stored then.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so a later restoreListPosition finds it.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Saves the playlist, cancels the cache pass, unbinds the service and unregisters every
     * receiver. onStart redoes the binding and registration.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only when the manager is not already saving or expanding, so this save does not overlap
        // one in progress.
        if (playlistExpandable) {
            if (!Audio619096_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset so the next onStart binds again. A bind still connecting, or one
        // whose service died, is released too.
        if (serviceBound || bindRequested) {
            // Unbinding with bindRequested still set also covers a bind that never connected,
            // since onServiceDisconnected clears only serviceBound.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver field is nulled after unregistering so the null checks in onStart register
        // a new instance.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later lookups find them again after a restart.
        titleView = null;
        progressBar = null;

        // Also clears refreshSpinning, so a spinner request does not survive a stop.
        stopRefresh();
    }

    /**
     * Spins the refresh item now if the menu exists. Otherwise the request is stored in
     * refreshSpinning and onCreateOptionsMenu calls this again.
     */
    private void startRefresh() {
        boolean needAction = true;
        // Expanding the item's action view shows it in place of the icon for the duration of the
        // refresh.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needAction = false;
        }
        refreshSpinning = needAction;
    }

    /**
     * Collapses the spinner if the menu exists, and in any case forgets a pending spin request.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it cannot show a dialog after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The blinker keeps ticking while paused, so it must be stopped here.
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Builds the toolbar menu: share is shown as an action or removed, and refresh is kept only
     * for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptionsMenu) {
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

        if (needRefresh) {
            // Keeping the item lets startRefresh and stopRefresh reach it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spin request made before the menu existed.
            if (refreshSpinning) {
                startRefresh();
            }
        } else {
            // Without refresh, a null item makes startRefresh store the request instead.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
                item = sm.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                // OFF is the default, so a RepeatMode without its own case ticks the off entry.
                int idRepeatMode = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK: {
                        idRepeatMode = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idRepeatMode = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                item = sm.findItem(idRepeatMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar choices. Items not handled here, or marked unhandled, go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Stop goes to the service as an intent with its stop action rather than as a direct
            // call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // The mode is applied, and the event then goes on to super as unhandled.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat changes need a playlist; without one the item goes to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled =  false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled =  false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled =  false;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before rebuilding, so restoreListPosition returns
                // the user to the same place.
                saveListPosition();
                expandPlaylist();

                break;
            }
            // Only shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text prefers the service's now-playing text plus the current item's shareable
            // URI. Otherwise it is built from the playlist's current item, and the final fallback
            // names the app.
            case R.id.share: {
                String sp = "";

                if (audioService != null &&
                    audioService.isPrepared()) {
                    // The no_track placeholder is not shared as if it were a title.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        sp = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (sp.length() > 0) {
                            sp += " ";
                        }
                        sp += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no track is prepared but the playlist has a selection (index other
                    // than -1).
                    sp = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: with nothing known the text becomes listening_to filled with the app
                // name.
                if (sp.length() == 0) {
                    sp = getString(R.string.listening_to,
                            AppNames.getAppName(this, appNameId));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sp);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the listening_to text for a track. Title "Intro", artist "Band" and album "Live" give
     * "Intro (Band, Live)"; a title alone gives "Intro". With no title the URL is used alone, and
     * with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Empty until a title or URI is found; an empty result makes the method return "" instead
        // of a formatted string.
        String trackName = "";

        // Build the string with the available track information
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // Details inside the parentheses are joined with ", "; a title with only year
                // "1999" gives "Intro (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = item.title + " (";
                    if (hasArtist) {
                        trackName += item.artist;
                        if (hasAlbum) {
                            trackName += ", " + item.album;
                        }
                        if (hasYear) {
                            trackName += ", " + item.year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackName += item.album;
                            if (hasYear) {
                                trackName += ", " + item.year;
                            }
                        } else {
                            if (hasYear) {
                                trackName += item.year;
                            }
                        }
                    }
                    trackName += ")";
                } else {
                    trackName = item.title;
                }

                // A shareable URI follows the text after a single space, for example "Intro (Band,
                // Live)" then a space and the URI.
                if (item.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // Without a title the URI stands alone and no details are used.
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Tapping a row plays that track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Builds a row's menu. Each entry carries the track index as its item id and the action as its
     * group, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Out-of-range indexes get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(GROUP_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id; the item id is the track index stored by
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Id -1 is not a track index, so the item goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids not handled here go to super; every handled group returns true.
        switch (item.getGroupId()) {
            case GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // Write-settings comes first. Once it is granted, onActivityResult continues
                    // into setRingtoneWithPermission, which checks storage.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_AS_RINGTONE, id);
                    } else {
                        setRingtoneWithPermission(SET_AS_RINGTONE, id);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, id);
                    } else {
                        setRingtoneWithPermission(SET_AS_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            }
            case GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_AS_ALARM_SOUND, id);
                    } else {
                        setRingtoneWithPermission(SET_AS_ALARM_SOUND, id);
                    }
                }
                break;
            }
            case GROUP_GET_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        // Set before showDialog, which makes onPrepareDialog start the lookup for
                        // this item.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case GROUP_SHARE: {
                if (shareEnabled) {
                    String msg = "";
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Same text builder as the toolbar share; empty text falls back to the
                            // app name.
                            msg = buildNowPlayingText(audioItem);

                            String sp = msg;
                            if (sp.length() == 0) {
                                sp = getString(R.string.listening_to,
                                        AppNames.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sp);
                            sendIntent.setType("text/plain");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Both play groups start the chosen track the same way.
            case GROUP_PLAY:
            case GROUP_PLAY_CACHED: {
                playTrack(id);
                break;
            }
            case GROUP_PAUSE: {
                if (audioService != null &&
                        playlist != null) {
                    // Pause applies only when this playlist is in the service and the row is its
                    // current track.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying &&
                            playlist.isCurrentIndex(id)) {
                        // Start position reset and auto-resume off, so a later play starts from
                        // the beginning.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null &&
                        playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Resets the row's playback: the current track seeks to 0, and the cache record's
            // stored position becomes 0. The list redraws when something changed.
            case GROUP_REMOVE: {
                if (audioService != null &&
                    playlist != null) {
                    boolean stop = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying &&
                            playlist.isCurrentIndex(id)) {
                        stop = true;
                    }

                    boolean removed = false;

                    // Stop the current track first if it is the one being removed.
                    if (stop) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Only the current track of the service's playlist is seeked.
                        audioService.seekTo(0);

                        removed = true;
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(id),
                                    0);
                        }
                    } else {
                        // Without a cache service a row that is not current has nothing to reset,
                        // and the list is not redrawn.
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(id),
                                    0);
                            removed = true;
                        }
                    }

                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Live streams and uncacheable items are never downloaded.
                        if (audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                            // Calls the bound cache service directly, or starts AudioCacheService
                            // with a DOWNLOAD intent, auto-play off.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Needs a bound cache service; otherwise nothing happens.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Downloads the track and then plays it. The PLAY intent for AudioService is wrapped
            // in a PendingIntent and handed to the cache service, which can fire it when the file
            // is ready.
            case GROUP_AUTO_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep successive requests from sharing one
                        // PendingIntent, because getService returns the existing token for the
                        // same code and an equal intent.
                        int playIntentId = IdGenerator.next();

                        Playlist playlistDownloading = playlist;
                        String title = audioItem.title;

                        // Carries the track index, player type, playlist id, manager prefix and
                        // title, so the service can find the playlist even if this activity is
                        // gone.
                        Intent trackIntent = new Intent("com.mivorio.dev920356.app1061173.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        trackIntent.putExtra(
                                "com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", id);
                        trackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                        if (playlistDownloading != null) {
                            trackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_ID", playlistDownloading.id);
                        }
                        trackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio619096_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            trackIntent.putExtra(
                                    "com.mivorio.dev920356.app1061173.extra.TITLE",
                                    title);
                        }

                        // A second PendingIntent lets the service ask the manager to load this
                        // playlist's file.
                        Intent loadPlaylistIntent = Audio619096_PlaylistManager.createLoadIntent(
                                this,
                                "Audio619096_playlist.json");
                        PendingIntent pi;
                        pi = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadPlaylistIntent,
                                0);
                        trackIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYLIST_LOAD_INTENT",
                                pi);

                        pi = PendingIntent.getService(this,
                                playIntentId,
                                trackIntent,
                                0);
                        // A null token means the PLAY intent could not be wrapped; the user gets
                        // an error toast.
                        if (pi != null) {
                            if (cacheService != null) {
                                // Arguments besides the URI pass false, true and the play token to
                                // the bound service.
                                cacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI",
                                        audioItem.uri);
                                // The same token is passed to a newly started cache service as
                                // AUTOPLAY_INTENT.
                                downloadIntent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev920356.app1061173.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Deletes the row's downloaded file through the bound service or a DELETE intent to
            // AudioCacheService.
            case GROUP_DELETE_CACHE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev920356.app1061173.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev920356.app1061173.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClick,
                                      DialogInterface.OnCancelListener cancelClick) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelClick)
                .create()
                .show();
    }

    /**
     * Finishes a storage-permission request for kinds 1 to 3 using the stored track index. The
     * pending pair is cleared afterwards whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE: {
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Also cleared for codes passed to super.
        pendingRequestCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Back from the system write-settings screen. Whether the user allowed it is read from
     * canWriteSettings, not from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Continues with the storage-permission step for the stored kind and track.
                if (pendingRequestCode != -1 &&
                        pendingPermissionArg != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionArg);
                }
            } else {
                // Still not allowed: the pending request is dropped.
                pendingRequestCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Name of a RingtoneManager type for use in toasts.
     */
    private String getSoundTypeName(int type) {
        int messageId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                messageId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                messageId = R.string.ringtone;
                break;
            }
            default: {
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(messageId);
    }

    /**
     * Final step of setting a sound. It checks storage, playlist, index, stream type and
     * telephony, then hands item, folder and type to SetRingtoneService. Each failed check shows a
     * toast instead.
     */
    private void setAsSound(final int id, int type) {
        String toastMessage;

        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and gives the could-not-get-item toast.
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }

                if (item != null) {
                    // A live stream has no file that could be set as a sound.
                    if (item.type.isLiveStream()) {
                        toastMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(Audio619096.this, toastMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone is refused.
                        if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                            toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio619096.this, toastMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // The folder goes with the item so the service can locate asset files
                            // as onPrepareDialog does.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev920356.app1061173.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio619096.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio619096.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The message names the refused sound type, taken from getSoundTypeName.
            toastMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            Toast.makeText(Audio619096.this,
                    toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running metadata lookup, or null. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    InfoLoadTask trackInfoTask;
    /**
     * URL of the last stream lookup that returned nothing; written from the task callback and
     * saved across recreation.
     */
    volatile String lastBadUrl;

    /**
     * Context-menu group ids offset from Menu.FIRST; each must differ because
     * onContextItemSelected switches on the group.
     */
    private final static int GROUP_RINGTONE = Menu.FIRST;
    private final static int GROUP_NOTIFICATION_SOUND = Menu.FIRST + 1;
    private final static int GROUP_ALARM_SOUND = Menu.FIRST + 2;
    private final static int GROUP_SHARE = Menu.FIRST + 3;
    private final static int GROUP_GET_TRACK_INFO = Menu.FIRST + 5;
    /**
     * Groups from here on are handled in onContextItemSelected, but onCreateItemContextMenu adds
     * none of them.
     */
    private final static int GROUP_AUTO_PLAY = Menu.FIRST + 10;
    private final static int GROUP_DOWNLOAD = Menu.FIRST + 11;
    private final static int GROUP_CANCEL_DOWNLOAD = Menu.FIRST + 12;
    private final static int GROUP_PLAY = Menu.FIRST + 13;
    private final static int GROUP_PLAY_CACHED = Menu.FIRST + 14;
    private final static int GROUP_PAUSE = Menu.FIRST + 15;
    private final static int GROUP_STOP = Menu.FIRST + 16;
    private final static int GROUP_REMOVE = Menu.FIRST + 17;
    private final static int GROUP_DELETE_CACHE_FILE = Menu.FIRST + 18;

    /**
     * Flipped on each blinker tick to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Last toolbar swatch colour, also used for the controls' background.
     */
    private int toolbarColor;

    /**
     * Created with the activity on the main thread; runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Placeholder colours that applyThemeColors replaces once the theme or swatch supplies an
     * accent.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Rotation of the default display read in onCreate; -1 if the display was unavailable.
     */
    private int displayRotation = -1;

    /**
     * Track requested by the launching intent, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Cached views found lazily by their setters; onStop nulls progressBar and titleView so they
     * are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView blinkLabel;
    private TextView totalTimeLabel;
    private TextView titleView;
    /**
     * Last title text set, kept even when the view is missing; saved across recreation and
     * compared with no_track to decide overwrites.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Protected and shared with CacheSyncTask, which redraws the list through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Audio619096.PlaylistManagerReceiver playlistReceiver;
    private Audio619096.AudioServiceReceiver audioServiceReceiver;
    private Audio619096.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local to the app process; all three receivers register through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * One reused toast, so a new message replaces the old one instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * The bound service, or null before the first connection and after onDestroy;
     * onServiceDisconnected does not clear it.
     */
    private AudioService audioService;

    /**
     * Takes the service from the binder and reconciles playlists with it, then plays any pending
     * auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The service comes from the binder's serviceRef; a null result skips the playlist
            // work below.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Draws the controls as soon as the service is known.
            refreshPlaybackUi();

            // A service already paused on this playlist makes the time label blink.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's list.
                    boolean initService = (servicePlaylist == null ||
                            servicePlaylist.size() == 0);
                    if (!initService) {
                        // If the service already holds this playlist, its instance is adopted, so
                        // activity and service share one current index and state.
                        boolean foundBetterPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (foundBetterPlaylist) {
                            playlist = servicePlaylist;

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // The adapter shows the adopted instance so row highlights follow the
                            // service.
                            ItemListAdapter adapter = (ItemListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Start position reset and auto-resume off, so the list is handed over
                        // without resuming an old track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // Plays regardless of the service's state, unlike refreshPlaylistView, and
                    // clears both requests.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // Icons are drawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true, so onStart does not bind again; onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Cache service used for downloads and cached flags, or null when not bound; the context-menu
     * download paths fall back to intents then.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The same binder type as AudioService; it sets the shared cache file and then merges
            // this activity's own file into it.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio619096_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A service loss also drops the playlist task reference.
            playlistTask = null;
        }
    };

    private Playlist playlist;

    /**
     * Playlist load task reference; cleared when the cache service disconnects.
     */
    private PlaylistLoadTask playlistTask;

    /**
     * Overwritten from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // The blinker controls the time display when paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // The label is looked up by setCurrentTime; before that the tick does nothing.
            if (blinkLabel != null) {
                blinkLabel.setVisibility(
                        blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // This runnable controls the progress bar when playing.
    private Runnable progressRunnable = new Runnable() {
        // Polls the service once a second while it plays and reschedules itself only in that case,
        // so pausing or stopping ends the loop. refreshPlaybackUi starts it again.
        public void run() {
            if (audioService != null &&
                progressBar != null) {

                int position = audioService.getCurrentPosition();
                // -1 means no position is known; the time shows 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the runnable runs on the UI thread.
                    progressBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Finds the total-time label once and reuses it.
     */
    private void setTotalTime(String time) {
        if (totalTimeLabel == null) {
            totalTimeLabel = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeLabel != null) {
            totalTimeLabel.setText(time);
        }
    }

    /**
     * Writes to the same label the blinker toggles.
     */
    private void setCurrentTime(String time) {
        if (blinkLabel == null) {
            blinkLabel = (TextView)findViewById(R.id.time_current);
        }

        if (blinkLabel != null) {
            blinkLabel.setText(time);
        }
    }

    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the inactive tint; SHUFFLE keeps the
     * current drawable and switches it to the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's, stores it under PLAYLIST_MODE
     * and shows msg as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is a different instance; shuffling a
            // shared instance twice would reorder it a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // The icon follows the requested mode even when neither playlist exists.
        updateShuffleIcon(shuffleMode);

        // Remember the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // Written synchronously so getShuffleMode reads the new value immediately.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the icon, stores the mode
     * under REPEAT_MODE and shows msg as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Remember the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                // Stored so getRepeatMode and onPrepareOptionsMenu reflect the change.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when asked for and this playlist is
     * the one in the service.
     */
    private void updatePlayPauseButtons(boolean showPauseOnly) {
        boolean showPause = false;
        if (showPauseOnly &&
            isCurrentPlaylistPlaying()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(ImageView.GONE);
            } else {
                playButton.setVisibility(ImageView.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(ImageView.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;

        if (audioService != null &&
            playlist != null) {
            Playlist curItem = audioService.getPlaylist();
            result = playlist.isSamePlaylist(curItem);
        }

        return result;
    }

    // Hands the given playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list. With a service that has no playlist, the new
        // list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compares the service's list with the field playlist, which callers have already
                // set to the new list. Only if they differ is the current track searched for.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with another playlist keeps it; the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is still the service's
                    // current item; otherwise the current item is looked up in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Matches by item first and by URI second. A track at index 4 of the
                            // old list that now sits at 2 becomes current index 2.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Not found (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so row highlights stay correct.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service always ends up with the new list and a start position of 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetTimeLabel() {
        if (blinker != null) {
            // Without the label there is nothing to stop or show, so the blinker keeps its state.
            if (blinkLabel != null) {
                blinker.stop();
                blinkLabel.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Controls are live only when
     * the service holds this playlist; otherwise everything resets to a disabled, no_track state.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call, since onStop nulls the cached reference.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null &&
                    isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);

                // The duration and position are only valid once the service has prepared a track.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    // The service's text is used only when no title is set yet or the title is the
                    // no_track placeholder.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time = null;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    // -1 means unknown length and shows 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // A running track restarts the one-second progress loop.
                    if (audioService.isPlaying()) {
                        // Use handler to periodically increment the progress bar.
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // A track that is not prepared yet starts at zero.
                    int progress = 0;
                    progressBar.setProgress(progress);
                }

                // Player seek control
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback and
                        // must not seek.
                        if (fromUser &&
                                audioService != null) {
                            // Seeks only when this playlist is still in the service, but the label
                            // follows the drag either way.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { /* no op */ }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { /* no op */ }
                });

                // Pause shows only while the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetTimeLabel();

                // Rows redraw so none stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes the control buttons: play, pause and stop send service intents; prev and next go
     * through the service or move the local selection; the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // Playing from the button hands this playlist over first, so the service plays
                // this list even if it held another.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Starts at the playlist's current index, or 0 without a playlist.
                serviceIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.mivorio.dev920356.app1061173.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {

            // isCurrentPlaylistPlaying implies a bound service, so audioService is non-null inside
            // this branch.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                // Not in the service: only the list's selection moves, and the rows redraw to show
                // it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    // MANUAL is passed as the advance reason to the playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            Playlist.ShuffleMode sm = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode rm = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast at each step.
            switch (rm) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Called with the toolbar's swatch; -1 means no swatch, so the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // The controls' background takes the toolbar colour so both look like one bar.
            LinearLayout llmc = (LinearLayout)findViewById(R.id.music_controls);
            if (llmc != null) {
                llmc.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 here makes applyThemeColors fall back to the toolbar theme's accent.
        applyThemeColors(accentColor);
    }

    /**
     * Plays the track at index: the list selection moves, the service gets the playlist and a PLAY
     * intent, and the service is bound if it is not yet.
     */
    private void playTrack(int index) {
        // Make the chosen track the playlist's current one.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter; without an adapter or a valid item nothing plays.
        ItemListAdapter adapter = (ItemListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // The service always receives this playlist, replacing any other it held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Start position 0 and auto-resume off, so the track starts from the beginning.
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev920356.app1061173.extra.TRACK_INDEX", index);

                startService(serviceIntent);

                // Forces setTrackTitle to look up the title view again.
                titleView = null;
                // If the service is not bound yet, the PLAY intent is reused for binding, and
                // onServiceConnected draws the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the title and shows it if the view exists; statusText stays even without a view so it
     * can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
