/*
 * Receives the TrackInfo from a tag lookup and shows it for the item this callback was made for.
 * When the info is null, the tag fields are left blank.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Fills the track info fields for the item, then shows dialog 2 in place of dialog 3.
 */
final class Podcast29315TrackInfoCallback implements TrackInfoCallback {
final Podcast29315 outer;
final AudioItem item;
Podcast29315TrackInfoCallback(Podcast29315 podcast, AudioItem audioItem) {
super();
this.outer = podcast;
this.item = audioItem;
}

@Override
public final void onTrackInfo(TrackInfo info) {
this.outer.removeDialog(3);
this.outer.clearTrackInfoFetch();
// The title and description always come from the item, never from the tags.
this.outer.trackInfoTitle = this.item.title;
// With no info, the fields are blanked so values from an earlier track are not shown.
if(info != null) {
    this.outer.trackInfoArtist = info.artist;
    this.outer.trackInfoAlbum = info.album;
    this.outer.trackInfoYear = info.year;
}
else {
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
}

// The shoutcast field is always cleared, whatever info arrived.
this.outer.trackInfoShoutcast = "";
this.outer.trackInfoDescription = this.item.description;
this.outer.resetTrackInfoScroll();
// The fields are set before the dialog is shown, so it uses this item's values.
this.outer.showingTrackInfo = true;
// Here the dialog is reset after the fields are written, the reverse of the order in the basic
// info runnable.
this.outer.resetTrackInfoDialog();
this.outer.showDialog(2);
}
}
