package com.mivorio.dev920356.app1061173;

/**
 * Called when a stream metadata task is finished.
 */
final class Audio619098$16 implements StreamMetadataTask.ItemCallback {

    /**
     * The outer class instance.
     */
    final Audio619098 this$0;

    /**
     * The item.
     */
    final AudioItem val$item;

    /**
     * Ctor.
     * @param this$0_ See this$0.
     * @param val_item See val$item.
     */
    Audio619098$16(final Audio619098 this$0_, final AudioItem val_item) {
        super();
        this.this$0 = this$0_;
        this.val$item = val_item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(final String url, final int statusCode) {

        // Only codes -3 and -1 record the URL as lastBadUrl. Any other error code is ignored and
        // shows nothing.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadUrl = url;
        }

    }
}
