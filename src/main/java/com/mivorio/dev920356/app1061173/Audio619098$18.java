package com.mivorio.dev920356.app1061173;

/**
 * An action posted if there's no track info.
 */
final class Audio619098$18 implements Runnable {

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
    Audio619098$18(final Audio619098 this$0_, final AudioItem val_item) {
        super();
        this.this$0 = this$0_;
        this.val$item = val_item;
    }

    @Override
    public final void run() {
        // This is the same display as when tags are found, but artist, album and year are blanked
        // so nothing from an earlier item remains.
        this.this$0.removeDialog(3);
        this.this$0.closeTrackInfo();
        this.this$0.prepareTrackInfoDialog();

        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.onShowTrackInfo();

        // Set before showDialog, matching the order used when tags are available.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
