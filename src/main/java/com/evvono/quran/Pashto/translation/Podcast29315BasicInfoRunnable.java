/*
 * Shows the track info dialog for an item with no tag lookup. Only the title and description come
 * from the item, and dialog 3 is replaced with dialog 2.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Shows the item's title and description alone, with every other track field blanked.
 */
final class Podcast29315BasicInfoRunnable implements Runnable {
final Podcast29315 outer;
final AudioItem item;
Podcast29315BasicInfoRunnable(Podcast29315 podcast, AudioItem audioItem) {
super();
this.outer = podcast;
this.item = audioItem;
}

@Override
public final void run() {
this.outer.removeDialog(3);
this.outer.clearTrackInfoFetch();
this.outer.resetTrackInfoDialog();
this.outer.trackInfoTitle = this.item.title;
this.outer.trackInfoArtist = "";
this.outer.trackInfoAlbum = "";
this.outer.trackInfoYear = "";
this.outer.trackInfoShoutcast = "";
this.outer.trackInfoDescription = this.item.description;
this.outer.resetTrackInfoScroll();
// Set together with the fields before showDialog(2), so the dialog opens with this item's values.
this.outer.showingTrackInfo = true;
this.outer.showDialog(2);
}
}
