/*
 * Holds an ordered track list with a current index, and walks it in sequence or in a shuffled
 * order, with the repeat mode deciding what happens at either end. Index methods synchronize on
 * the instance, and the saver locks the same instance, so a save sees a consistent snapshot.
 * PlaylistExpander builds a playlist from parallel track arrays and replaces feed entries with the
 * items it fetches from their RSS feeds. PlaylistLoader writes a playlist as JSON into the app's
 * private files and reads it back. Both helpers keep a volatile state that cancelling sets, which
 * stops their loops early.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes.
 */
public class Playlist {
  private static final String TAG = "Playlist";

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistSource { AUTOMATIC }

  /** Why the playlist moves on: the user asked, or the current track ended. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public String id;
  public String name;
  /** Asset folder of the tracks, also the first part of the playlist's key. */
  public String folder;
  public String activityClassName;
  public PlaylistSource source = PlaylistSource.AUTOMATIC;
  public String artist;
  public String artwork;
  public String album;
  public String genre;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * The adapter reads this to choose the play or pause icon for the current row.
   */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  private final List<AudioItem> items = new ArrayList<>();
  /** Play order of the item indices while shuffled. */
  private final List<Integer> order = new ArrayList<>();
  /**
   * -1 means no current track. Only setCurrentIndex, next, previous and read change it, and each
   * sets an index that is valid when set.
   */
  private int currentIndex = -1;

  /** Says in the log that a playlist is being checked. */
  public static void checkState() {
    Log.d(TAG, "checking playlist state");
  }

  /** Whether the playlist in these resource arrays has a feed and so must be expanded. */
  public static boolean isExpandable(Context ctx, int typesArray, int filesArray) {
    for (String type : ctx.getResources().getStringArray(typesArray)) {
      // Matching trims and ignores case, so " feed " in the types array counts as a feed entry.
      if (AudioItem.TrackType.FEED.name().equalsIgnoreCase(type.trim())) {
        return true;
      }
    }
    return false;
  }

  public synchronized int size() {
    return items.size();
  }

  public synchronized boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public synchronized AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public synchronized String getUri(int index) {
    AudioItem item = getItem(index);
    return (item != null) ? item.uri : null;
  }

  public synchronized int getCurrentIndex() {
    return currentIndex;
  }

  public synchronized AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public synchronized void setCurrentIndex(int index) {
    // An out-of-range index is ignored and the previous current index stays.
    if (isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public synchronized boolean isCurrentIndex(int index) {
    // The index >= 0 test keeps -1 from matching when there is no current track.
    return index >= 0 && index == currentIndex;
  }

  public synchronized int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // The first match wins, so with duplicate tracks the lowest index is returned.
      if (items.get(i).isSameItem(item)) {
        return i;
      }
    }
    return -1;
  }

  public synchronized int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // TextUtils.equals treats two nulls as equal, so a null uri finds the first track without
      // one.
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  /** Makes a new random play order that starts with the current track. */
  public synchronized void shuffle() {
    order.clear();
    // The current track is left out here and put at the front afterwards. Example: four items with
    // current 2 give [0,1,3], shuffled to, say, [3,0,1], then [2,3,0,1]. With current -1, all
    // indices are shuffled and nothing is prepended.
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        order.add(i);
      }
    }
    Collections.shuffle(order);
    if (isValidIndex(currentIndex)) {
      order.add(0, currentIndex);
    }
  }

  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // The order is rebuilt whenever its size no longer matches the items, for example on first
      // use in SHUFFLE mode, after the tracks change, or after a shuffle run with no valid current
      // index.
      if (order.size() != items.size()) {
        shuffle();
      }
      return order;
    }
    // The sequential order is built new on each call, so it always matches the current item count.
    List<Integer> sequence = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      sequence.add(i);
    }
    return sequence;
  }

  /**
   * Moves to the next track of the play order. A finished track is repeated in ONE_TRACK mode;
   * past the last track the order starts again in ALL_TRACKS mode.
   *
   * @return whether there is a track to play; at the end of the order the index stays.
   */
  public synchronized boolean next(AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    // Repeat-one applies only when a track completed; a MANUAL advance still moves on to the next
    // track.
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    List<Integer> sequence = playOrder();
    // With no current track, indexOf gives -1, so the position becomes 0 and playback starts at
    // the first track of the order.
    int position = sequence.indexOf(currentIndex) + 1;
    // Example: three items in sequence with current 2 give position 3. That returns false unless
    // repeat is ALL_TRACKS, which wraps to index 0.
    if (position >= sequence.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = sequence.get(position);
    return true;
  }

  /**
   * Moves to the previous track of the play order, to the last one from the first in ALL_TRACKS
   * mode.
   *
   * @return whether the index moved.
   */
  public synchronized boolean previous() {
    List<Integer> sequence = playOrder();
    // Example: at the first track of the order the position becomes -1, and with no current track
    // it becomes -2. Both wrap to the last track only in ALL_TRACKS mode.
    int position = sequence.indexOf(currentIndex) - 1;
    if (position < 0) {
      // An empty list has an empty order, so the wrap to size - 1 would be -1. It is refused here
      // instead.
      if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
        return false;
      }
      position = sequence.size() - 1;
    }
    currentIndex = sequence.get(position);
    return true;
  }

  /** The same logical playlist: the same id. */
  public boolean isSamePlaylist(Playlist other) {
    // Only ids are compared, and two null ids count as the same playlist.
    return other != null && TextUtils.equals(id, other.id);
  }

  public boolean isSameInstance(Playlist other) {
    return this == other;
  }

  /** Equal content: the same playlist with the same tracks in the same order. */
  public synchronized boolean isEqualTo(Object other) {
    // Equality is checked in three steps: the same id, the same size, then each track pairwise
    // with AudioItem.areSame in order.
    if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
      return false;
    }
    Playlist p = (Playlist) other;
    if (p.size() != items.size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!AudioItem.areSame(items.get(i), p.getItem(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a playlist from its track arrays. Feed entries are replaced by the items of their RSS
   * feed, which is fetched, so a playlist with feeds is built off the main thread.
   */
  public static class PlaylistExpander {
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    public String id;
    public String name;
    /** "folder/name": the folder is the asset folder of the tracks. */
    public String key;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String artist;
    public String artwork;
    public String album;
    public String genre;

    /**
     * Volatile, so a cancel from another thread is seen by the build loop on its next entry.
     */
    private volatile State state = State.PENDING;
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
      this.key = id;
    }

    public PlaylistExpander loadResources(Context ctx, int filesArray, int titlesArray, int descriptionsArray,
                                          int typesArray) {
      Resources res = ctx.getResources();
      return setTracks(res.getStringArray(filesArray), res.getStringArray(titlesArray),
          res.getStringArray(descriptionsArray), res.getStringArray(typesArray));
    }

    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.types = types;
      return this;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public Playlist build() {
      // Only PENDING moves to RUNNING. A build after cancel skips the track loop and returns a
      // playlist that has metadata but no tracks.
      if (state == State.PENDING) {
        state = State.RUNNING;
      }
      Playlist p = new Playlist();
      // The id falls back to the key, which the (id, name) constructor also sets to the id.
      p.id = (id != null) ? id : key;
      p.name = name;
      // Example: key "rock/best" gives folder "rock", and a key with no slash is used whole as the
      // folder.
      p.folder = (key != null && key.indexOf('/') >= 0) ? key.substring(0, key.indexOf('/')) : key;
      p.activityClassName = activityClassName;
      p.source = source;
      p.shuffleMode = shuffleMode;
      p.repeatMode = repeatMode;
      p.artist = artist;
      p.artwork = artwork;
      p.album = album;
      p.genre = genre;
      // The four arrays are read in parallel by index, so titles, descriptions and types must each
      // be at least as long as files. Cancelling between entries returns the tracks built so far.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
        if (type == AudioItem.TrackType.FEED) {
          // This fetches the feed over the network and blocks until it is read. A feed that cannot
          // be read adds no tracks.
          p.items.addAll(readFeed(files[i]));
        } else {
          AudioItem item = new AudioItem(titles[i], descriptions[i], files[i], type);
          item.artist = artist;
          item.album = album;
          p.items.add(item);
        }
      }
      // DONE is set only if no cancel arrived meanwhile, so a cancelled expander stays CANCELLED.
      if (state == State.RUNNING) {
        state = State.DONE;
      }
      return p;
    }

    /** The items of an RSS 2.0 feed with an enclosure, as url tracks; none if it cannot be read. */
    private List<AudioItem> readFeed(String url) {
      List<AudioItem> result = new ArrayList<>();
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
          XmlPullParser parser = Xml.newPullParser();
          // A null encoding lets the parser detect it from the document.
          parser.setInput(in, null);
          AudioItem item = null;
          for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
              String tag = parser.getName();
              // Title, description and enclosure are taken only while inside an item, so the
              // channel's own title and description are skipped.
              if ("item".equals(tag)) {
                item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                item.artist = artist;
                item.album = album;
              } else if (item != null && "title".equals(tag)) {
                item.title = parser.nextText();
              } else if (item != null && "description".equals(tag)) {
                item.description = parser.nextText();
              } else if (item != null && "enclosure".equals(tag)) {
                item.uri = parser.getAttributeValue(null, "url");
              }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
              // Items with no enclosure url are dropped because they have nothing to play.
              if (item.uri != null) {
                result.add(item);
              }
              item = null;
            }
          }
        } finally {
          connection.disconnect();
        }
      } catch (IOException | XmlPullParserException e) {
        Log.w(TAG, "Unable to read feed " + url, e);
        // On any error the partial list is dropped, so a feed adds all of its items or none.
        result.clear();
      }
      return result;
    }
  }

  /**
   * Saves a playlist to a JSON file in the app's files, or loads one back.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * It moves from PENDING to RUNNING when load or save starts, then to DONE or FAILED through
     * finish, unless a cancel was set in between.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the loaded file was saved, in milliseconds since the epoch. */
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * A result is recorded only from RUNNING, so CANCELLED set during the work is never
     * overwritten.
     */
    private void finish(LoaderState result) {
      if (state == LoaderState.RUNNING) {
        state = result;
      }
    }

    /** Reads the file; a file that is not a saved playlist fails the loader. */
    public void load(Context ctx, String filename) throws IOException {
      state = LoaderState.RUNNING;
      try (InputStream in = ctx.openFileInput(filename)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading stops as soon as a cancel is seen. The partial text then usually fails to parse,
        // and the state stays CANCELLED.
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // A file without a timestamp throws here and ends FAILED, like any text that is not JSON.
        timestamp = json.getLong("timestamp");
        finish(LoaderState.DONE);
      } catch (JSONException e) {
        Log.w(TAG, "Unable to read playlist " + filename, e);
        finish(LoaderState.FAILED);
      }
    }

    /** The playlist of the loaded file. */
    public Playlist read(Context ctx) throws IOException {
      // This needs a completed load, because it reads the JSON kept by load.
      try {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.folder = json.optString("folder", null);
        p.activityClassName = json.optString("activityClassName", null);
        p.artist = json.optString("artist", null);
        p.artwork = json.optString("artwork", null);
        p.album = json.optString("album", null);
        p.genre = json.optString("genre", null);
        // An unknown mode or track type name makes valueOf throw IllegalArgumentException. Like a
        // missing required key, it is reported as an IOException.
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject t = tracks.getJSONObject(i);
          AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
              t.optString("uri", null), AudioItem.TrackType.valueOf(t.getString("type")));
          item.artist = t.optString("artist", null);
          item.album = t.optString("album", null);
          item.year = t.optString("year", null);
          p.items.add(item);
        }
        // A missing index gives -1, and an index outside the loaded tracks is ignored, so the
        // current index stays -1.
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        return p;
      } catch (JSONException | IllegalArgumentException e) {
        throw new IOException("Not a saved playlist", e);
      }
    }

    /** Writes the playlist, stamped with the current time. */
    public void save(Context ctx, String filename) throws IOException {
      state = LoaderState.RUNNING;
      try {
        JSONObject o = new JSONObject();
        JSONArray tracks = new JSONArray();
        // Locking the playlist excludes its synchronized methods, so the metadata, tracks and
        // current index are taken from a single state.
        synchronized (playlist) {
          // With org.json, putting a null value removes the key. Such fields are therefore absent
          // from the file and come back as null through optString when read.
          o.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
              .put("activityClassName", playlist.activityClassName).put("artist", playlist.artist)
              .put("artwork", playlist.artwork).put("album", playlist.album).put("genre", playlist.genre)
              .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
              .put("currentIndex", playlist.currentIndex);
          for (AudioItem item : playlist.items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                .put("artist", item.artist).put("album", item.album).put("year", item.year).put("uri", item.uri)
                .put("type", item.type.name()));
          }
        }
        // The timestamp is the moment of writing, taken after the snapshot, and load reads it
        // back.
        timestamp = System.currentTimeMillis();
        o.put("timestamp", timestamp).put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier file of the same name, in the app's own storage.
        try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(o.toString().getBytes("UTF-8"));
        }
        finish(LoaderState.DONE);
      } catch (JSONException e) {
        // The state is set to FAILED before the error is passed on, so callers can inspect either.
        finish(LoaderState.FAILED);
        throw new IOException(e);
      }
    }
  }
}
