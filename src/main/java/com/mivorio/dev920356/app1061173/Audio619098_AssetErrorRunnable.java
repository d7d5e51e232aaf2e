package com.mivorio.dev920356.app1061173;

/**
 * An action posted if there's no track info.
 */
final class Audio619098_AssetErrorRunnable implements Runnable {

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
    Audio619098_AssetErrorRunnable(final Audio619098 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same display as when tags are found, but artist, album and year are blanked
        // so nothing from an earlier item remains.
        this.activity.removeDialog(3);
        this.activity.closeTrackInfo();
        this.activity.prepareTrackInfoDialog();

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.onShowTrackInfo();

        // Set before showDialog, matching the order used when tags are available.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
