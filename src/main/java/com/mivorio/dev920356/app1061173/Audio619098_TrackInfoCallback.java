/*
 * Fills the activity's track-info fields for one item once its tags arrive, then shows dialog 2.
 * Dialog 3 is removed and any open track info closed first. Title and description come from the
 * item, artist, album and year from the tags, and the SHOUTcast field is cleared.
 */
package com.mivorio.dev920356.app1061173;

/**
 * Called when there's track info for an item.
 */
final class Audio619098_TrackInfoCallback implements TrackInfoListener {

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
    Audio619098_TrackInfoCallback(final Audio619098 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackTags tags) {
        this.activity.removeDialog(3);
        this.activity.closeTrackInfo();
        this.activity.trackInfoTitle = this.item.title;

        // With no tags, artist, album and year become empty strings rather than null.
        if (tags != null) {
            this.activity.trackInfoArtist = tags.artist;
            this.activity.trackInfoAlbum = tags.album;
            this.activity.trackInfoYear = tags.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.onShowTrackInfo();

        // The flag is set and the dialog prepared before showDialog(2) displays it.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
