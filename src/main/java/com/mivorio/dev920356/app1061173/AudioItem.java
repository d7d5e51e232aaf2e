package com.mivorio.dev920356.app1061173;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
  /** Where a track comes from; named in the {@code _track_types} arrays in lower case. */
  public enum TrackType {
    /** A file in the app's assets, under the playlist's folder. */
    ASSET,
    /** A remote audio file. */
    URL,
    /** A live SHOUTcast stream. */
    STREAM,
    /** A podcast RSS 2.0 feed, expanded into its items. */
    FEED;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    public static TrackType fromName(String name) {
      return valueOf(name.trim().toUpperCase(Locale.US));
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public String uri;
  public TrackType type;

  public AudioItem(String title, String description, String uri, TrackType type) {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.type = type;
  }

  /** The shared "nothing playing" item. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  public boolean isCacheable() {
    return type == TrackType.URL;
  }

  public boolean hasShareableUri() {
    return type == TrackType.URL || type == TrackType.STREAM;
  }

  /** Whether both are the same track: same type and uri. Null-safe. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && b != null && a.type == b.type && TextUtils.equals(a.uri, b.uri);
  }

  public boolean isSameItem(AudioItem other) {
    return areSame(this, other);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(uri);
    out.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String title = in.readString();
      String description = in.readString();
      String artist = in.readString();
      String album = in.readString();
      String year = in.readString();
      AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
      item.artist = artist;
      item.album = album;
      item.year = year;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
