/*
 * Routes a ShoutcastInfoDownloader's results for one audio item to the podcast screen.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Passes the stream status info for one item back to the podcast screen, and records the url of a
 * stream whose status page could not be had.
 */
final class Podcast29315DownloadListener implements ShoutcastInfoDownloader.DownloadListener {
final Podcast29315 outer;
final AudioItem item;
Podcast29315DownloadListener(Podcast29315 podcast, AudioItem audioItem) {
super();
this.outer = podcast;
this.item = audioItem;
}

@Override
public final void onInfo(ShoutcastInfo info) {
// On failure the downloader calls onError before onInfo, so lastFailedStreamUrl is already set
// when showTrackInfo receives a null info.
this.outer.showTrackInfo(this.item, info);
}

@Override
public final void onError(String url, int code) {
// Only these two failure codes record the url; any other code is ignored.
switch(code) {
    case ShoutcastInfoDownloader.ERROR_NOT_STATUS_PAGE:
    case ShoutcastInfoDownloader.ERROR_CONNECTION: {
        this.outer.lastFailedStreamUrl = url;
    }
}
}
}
