package com.mivorio.dev920356.app1061173;

/**
 * Called when there's track info for an item.
 */
final class Audio619098$17 implements TrackInfoListener {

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
    Audio619098$17(final Audio619098 this$0_, final AudioItem val_item) {
        super();
        this.this$0 = this$0_;
        this.val$item = val_item;
    }

    @Override
    public final void onTrackInfo(final TrackTags tags) {
        // All fields are filled before onShowTrackInfo and prepareTrackInfoDialog run, so both
        // read this item's values.
        this.this$0.removeDialog(3);
        this.this$0.closeTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;

        if (tags != null) {
            this.this$0.trackInfoArtist = tags.artist;
            this.this$0.trackInfoAlbum = tags.album;
            this.this$0.trackInfoYear = tags.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // This path has no stream metadata, so the shoutcast field is cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.onShowTrackInfo();

        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
