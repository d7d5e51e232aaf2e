package com.mivorio.dev920356.app1061173;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads files in the background and publishes its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
  /** Broadcast to inform that download is starting. */
  public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev920356.app1061173.FileDownloader.broadcast.DOWNLOADING";
  /** Broadcast to inform that download has successfully completed. */
  public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev920356.app1061173.FileDownloader.broadcast.DOWNLOADED";
  /** Broadcast to inform that there's been an error and download was not completed. */
  public static final String BROADCAST_ERROR = "com.mivorio.dev920356.app1061173.FileDownloader.broadcast.ERROR";
  /** Broadcast to inform that download is cancelled. */
  public static final String BROADCAST_CANCELLED = "com.mivorio.dev920356.app1061173.FileDownloader.broadcast.CANCELLED";
  /** Broadcast to inform about progress. */
  public static final String BROADCAST_PROGRESS = "com.mivorio.dev920356.app1061173.FileDownloader.broadcast.PROGRESS";

  /** Key for the String extra that has a URI to download from. */
  public static final String EXTRA_FROM_URI = "com.mivorio.dev920356.app1061173.extra.FROM_URI";
  /** Key for the long extra that has a millisecond time-stamp of when the request was made. */
  public static final String EXTRA_TIMESTAMP = "com.mivorio.dev920356.app1061173.extra.TIMESTAMP";
  /**
   * Key for the String extra that has an absolute path of what file to download to (either full
   * file name or directory).
   */
  public static final String EXTRA_TO_PATH = "com.mivorio.dev920356.app1061173.extra.TO_PATH";
  /**
   * Key for the String extra that has an Accept header to be used for the download (if present).
   */
  public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev920356.app1061173.extra.ACCEPT_HEADER";
  /**
   * Key for the String list extra that has MIME types not acceptable for the download (if present).
   */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev920356.app1061173.extra.UNACCEPTABLE_MIME_TYPES";
  /** Key for the boolean extra that corresponds to 'overwrite' parameter. */
  public static final String EXTRA_OVERWRITE = "com.mivorio.dev920356.app1061173.extra.OVERWRITE";
  /** Key for the long extra that has a currently downloaded total of bytes. */
  public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev920356.app1061173.extra.PROGRESS_BYTES";
  /** Key for the long extra that has an estimated total number of bytes. */
  public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev920356.app1061173.extra.TOTAL_BYTES";
  /** Key for the String extra that has an error message. */
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev920356.app1061173.extra.ERROR_MESSAGE";

  /**
   * Handled in onStartCommand on the main thread, so a cancel takes effect while the worker is
   * still busy with a download.
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev920356.app1061173.FileDownloader.action.CANCEL";

  /** Local broadcast manager used to publish updates. */
  LocalBroadcastManager broadcastManager;
  /** Progress listener to keep the flag that determines whether we are cancelled. */
  volatile ProgressListener progressListener;
  /** URI of a currently running file download. */
  private volatile String fromUri;
  /** Timestamp of the currently running file download. */
  private volatile long timestamp;
  /** Flag set when we are cancelled, either by a cancel request or by onDestroy(). */
  private volatile boolean cancelled;

  public FileDownloader() {
    // Names the single worker thread that runs onHandleIntent.
    super("FileDownloader");
  }

  /**
   * Downloads a file from given {@code uri} to a local {@code toPath}.
   *
   * @param  uri              URI to download from.
   * @param  toPath           path to save to (may be either full filename or just a directory --
   *                          in latter case a file name guessed from the URI will be used).
   * @param  acceptHeader     Accept header to be used in the request, may be {@code null}.
   * @param  unacceptableMime a {@link Collection} of MIME types that are not acceptable for the
   *                          content, may be {@code null}.
   * @param  overwrite        if set and file downloaded over the existing one, it will be
   *                          overwritten.
   * @param  originalIntent   intent whose extras are passed back in the broadcasts made for this
   *                          download.
   * @return  {@link File} object where file has been downloaded to. If {@code overwrite} is
   *          {@code false} and the destination file already exists, it is returned without
   *          downloading. Returns {@code null} if the download failed with an I/O error.
   *
   * @throws  IllegalArgumentException if the destination is a directory and no file name could be
   *          determined.
   */
  private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMime, boolean overwrite,
                            Intent originalIntent) {
    File destination = null;
    if ((uri != null) && (toPath != null)) {
      destination = new File(toPath);
      if (destination.isDirectory()) {
        // The name is guessed from the address alone, with no Content-Disposition or MIME type to
        // go on.
        String filename = URLUtil.guessFileName(uri, null, null);
        if (filename != null) {
          destination = new File(destination, filename);
        } else {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
      }

      boolean success = true;
      // With overwrite off and the file present, the download is skipped and the existing file
      // counts as a success.
      if ((overwrite) || (!destination.exists())) {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio on if the screen turns off mid-download.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
          if (wifiLock != null) {
            // Not reference counted, so the single release below frees it however often it was
            // acquired.
            wifiLock.setReferenceCounted(false);
            try {
              wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
              e.printStackTrace();
            }
          }
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_DOWNLOADING);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (originalIntent != null) {
            // Original extras go in first so the keys written after them win; EXTRA_TO_PATH then
            // carries the resolved file, so a requested directory becomes the full path of the
            // file inside it.
            broadcastIntent.putExtras(originalIntent.getExtras());
          }
          broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
          broadcastIntent.putExtra(EXTRA_TO_PATH, destination.getAbsolutePath());
          broadcastManager.sendBroadcast(broadcastIntent);

          // A new listener per download; cancel requests and onDestroy set its flag, which
          // onProgress returns to the helper.
          progressListener = new ProgressListener(uri, new Intent(originalIntent));
          DownloadHelper.download(uri, destination, acceptHeader, unacceptableMime, progressListener);
        } catch (IOException e) {
          e.printStackTrace();
          success = false;
          broadcastError(uri, e.getMessage(), originalIntent);
        } finally {
          if (wifiLock != null) {
            // isHeld guards the case where acquire was refused.
            if (wifiLock.isHeld()) {
              wifiLock.release();
            }
          }
        }
      }

      if (!success) {
        // Null tells onHandleIntent the download failed.
        destination = null;
      }
    }

    return destination;
  }

  /**
   * Broadcasts cancellation message.
   *
   * @param  uri            URI we were cancelled for.
   * @param  originalIntent Intent that initiated this download.
   *                        Only "extras" from the originating intent are passed back in this
   *                        broadcast.
   */
  private void broadcastCancelled(String uri, Intent originalIntent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      broadcastIntent.putExtras(originalIntent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Broadcasts error message.
   *
   * @param  uri            URI we were handling when error occurred.
   * @param  errorMessage   the message to broadcast.
   * @param  originalIntent Intent that initiated this download.
   *                        Only "extras" from the originating intent are passed back in this
   *                        broadcast.
   */
  private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      broadcastIntent.putExtras(originalIntent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags are set before super.onDestroy so a download still running on the worker sees the
    // cancellation through onProgress.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one intent at a time. fromUri and timestamp are kept in volatile
    // fields so onStartCommand on the main thread can match cancel requests against the running
    // download.
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMime = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwrite defaults to true when the extra is absent.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    File result = null;
    if ((fromUri != null) && (toPath != null)) {
      result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMime, overwrite, intent);
    } else {
      // A missing URI or path ends with ERROR; no CANCELLED or DOWNLOADED broadcast follows.
      broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
      return;
    }

    // Cancellation is checked before the result, so a cancelled request reports CANCELLED even if
    // a file was returned.
    if (cancelled) {
      broadcastCancelled(fromUri, intent);
      return;
    }

    if (result != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_DOWNLOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        broadcastIntent.putExtras(intent.getExtras());
      }
      broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
      broadcastIntent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((action != null) && (action.equals(ACTION_CANCEL))) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        boolean stopRequested = true;
        // Zero means no timestamp; the age check below is then skipped.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Requests made before the current download started do not cancel it
        if ((timestamp != 0) && (this.timestamp != 0) && (timestamp < this.timestamp)) {
          stopRequested = false;
        }
        // A request without URI always cancels; otherwise it must match the current download
        if ((uri == null) || ((uri.length() > 0) && uri.equals(fromUri) && stopRequested)) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
          broadcastCancelled(fromUri, intent);
          // Stopping the service also drops intents still queued behind the current one.
          stopSelf();
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * One per download; carries a copy of the originating intent so progress broadcasts echo its
   * extras.
   */
  final class ProgressListener implements DownloadHelper.Listener {
    volatile boolean cancelled;
    private Intent originalIntent;
    private String fromUri;
    private long totalBytes;

    ProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    /** Reports progress every 5% of the total size, but no more often than every 2 MiB. */
    @Override
    public final int getProgressStep() {
      // E.g. 100 MiB gives 5 MiB steps, while 10 MiB gives 512 KiB and so the 2 MiB floor; a size
      // of 0 also gives 2 MiB. Sizes above about 40 GiB clamp the cast at Integer.MAX_VALUE.
      return Math.max((int) (totalBytes * 0.05), 2097152);
    }

    @Override
    public final boolean onProgress(long difference) {
      // Once cancelled, progress broadcasts stop; the return value reports the cancellation to the
      // caller.
      if (!cancelled) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, difference);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
      }
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long estimatedSize) {
      totalBytes = estimatedSize;
    }
  }
}
