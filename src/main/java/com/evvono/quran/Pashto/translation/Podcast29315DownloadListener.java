package com.evvono.quran.Pashto.translation;

/**
 * Forwards a successful download to the activity for the given item.
 */
final class Podcast29315$15 implements com.evvono.quran.Pashto.translation.RingtoneTask.DownloadListener {
final com.evvono.quran.Pashto.translation.Podcast29315 outer;
final com.evvono.quran.Pashto.translation.AudioItem item;
Podcast29315$15(com.evvono.quran.Pashto.translation.Podcast29315 podcast, com.evvono.quran.Pashto.translation.AudioItem audioItem) {
super();
this.outer = podcast;
this.item = audioItem;
}

@Override
public final void onInfo(com.evvono.quran.Pashto.translation.ShoutcastInfo info) {
this.outer.onTrackInfoLoaded(this.item, info);
}

@Override
public final void onError(String errorMsg, int type) {
// Only types -3 and -1 keep the message; any other error type is dropped.
switch(type) {
    case -3:
    case -1: {
        this.outer.lastHtml = errorMsg;
    }
}
}
}
