/*
 * Fills the owner's track-info fields from a TrackMetadata result, removing dialog 3 first and
 * then showing dialog 2. The title and description come from the track. Artist, album and year
 * come from the metadata, or are blank when it is null.
 */
package com.fenmetec;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio589563 owner;
    final AudioItem track;

    TrackInfoLoadedCallback(final Audio589563 theOwner, final AudioItem theTrack) {
        owner = theOwner;
        track = theTrack;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();

        owner.trackInfoTitle = track.title;

        // A null result still opens the dialog, with only the title and description filled in.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = owner.trackInfoAlbum
                = owner.trackInfoYear = "";
        }    

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        // Runs after the fields are set and updated, the reverse of the order in
        // ShowTrackInfoRunnable.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
