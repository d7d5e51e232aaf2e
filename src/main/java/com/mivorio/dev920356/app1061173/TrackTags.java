package com.mivorio.dev920356.app1061173;

import java.nio.charset.StandardCharsets;

/**
 * The tags of a track; a missing tag is null.
 */
public final class TrackTags {
  /** Length of an ID3v1 tag, which ends the file. */
  static final int ID3V1_LENGTH = 128;

  public final String title;
  public final String artist;
  public final String album;
  public final String year;

  public TrackTags(String title, String artist, String album, String year) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /** The tags of an ID3v1 tag ("TAG", title 30, artist 30, album 30, year 4), or nulls if there is none. */
  static TrackTags fromId3v1(byte[] tag, int length) {
    if (length < ID3V1_LENGTH || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
      return new TrackTags(null, null, null, null);
    }
    return new TrackTags(field(tag, 3, 30), field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
  }

  private static String field(byte[] tag, int offset, int length) {
    String s = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
    int end = s.indexOf('\0');
    s = (end >= 0 ? s.substring(0, end) : s).trim();
    return s.isEmpty() ? null : s;
  }
}
