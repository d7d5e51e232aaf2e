package com.mivorio.dev920356.app1061173;

/**
 * Called when a stream metadata task is finished.
 */
final class Audio619098_StreamInfoCallback implements StreamMetadataTask.ItemCallback {

    /**
     * The screen the result goes to.
     */
    final Audio619098 activity;

    /**
     * The item.
     */
    final AudioItem item;

    /**
     * @param activity See activity.
     * @param item See item.
     */
    Audio619098_StreamInfoCallback(final Audio619098 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int statusCode) {

        // Only ERROR_FORMAT and ERROR_NO_PAGE record the URL as lastBadUrl. Any other error code
        // is ignored and shows nothing.
        if (statusCode == StreamMetadataTask.ERROR_FORMAT || statusCode == StreamMetadataTask.ERROR_NO_PAGE) {
            this.activity.lastBadUrl = url;
        }

    }
}
