package com.mivorio.dev920356.app1061173;

/**
 * What a SHOUTcast server says of its stream on its /7.html status page.
 */
public final class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  /** 1 while the stream is up, 0 when it is down. */
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String songTitle;

  ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
                String songTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /** The one "nothing known" instance; callers compare with it by identity. */
  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }

  /**
   * Reads the page's line "current,status,peak,max,unique,bitrate,songtitle".
   *
   * @return null when the page is not in that form.
   */
  static ShoutcastInfo parse(String page) {
    String[] f = page.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
    if (f.length < 7) {
      return null;
    }
    try {
      return new ShoutcastInfo(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
          Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6].trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
