/*
 * Ties a Shoutcast status request to the item it was made for, so a result reaches
 * Audio589556.showTrackInfo with that item and a failing URL can be kept on the owner.
 */
package com.fenmetec;

/**
 * Gets a Shoutcast status result for one item and hands it, with that item, to showTrackInfo on the
 * owner.
 */
final class Audio589556_ResultCallback implements ShoutcastStatusTask.ResultListener {
    /**
     * The activity that owns the track info dialog and lastBadHtml.
     */
    final Audio589556 owner;
    final AudioItem item;
    Audio589556_ResultCallback(final Audio589556 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
	public final void onResult(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
    @Override
	public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml; other error codes are
        // dropped.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
