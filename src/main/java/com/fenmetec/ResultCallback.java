/*
 * Receives a Shoutcast status result for one track and passes it to the owner's showTrackInfo. On
 * error codes -3 and -1 it records the failing URL on the owner.
 */
package com.fenmetec;

final class ResultCallback implements ShoutcastStatusTask.ResultListener {
    final Audio589563 owner;
    final AudioItem track;

    ResultCallback(final Audio589563 theOwner, final AudioItem theTrack) {
        owner = theOwner;
        track = theTrack;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL. Other codes are ignored.
        if (code == -3 ||
            code == -1) {
            // Overwrites any URL stored earlier.
            owner.lastBadHtml = url;
        }
    }
}
