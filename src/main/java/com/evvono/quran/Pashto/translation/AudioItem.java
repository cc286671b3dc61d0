package com.evvono.quran.Pashto.translation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file, a live stream, a link or
 * a podcast feed that still has to be expanded into its episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of a track types array stands for.
     */
    public enum TrackType {
        AUDIO, STREAM, LINK, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // a podcast feed is not played itself, it is replaced by its episodes
        public boolean needsExpanding() {
            return this == PODCAST;
        }

        // unknown or empty names count as plain audio
        public static TrackType parse(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Compared ignoring case after trimming, so " podcast " parses as PODCAST.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String date;
    // in seconds
    public int duration;
    /**
     * Both the constructor and the parcel creator fall back to AUDIO when given no type.
     */
    public TrackType trackType = TrackType.AUDIO;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.AUDIO;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    private boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // a remote audio file that can be downloaded into the cache
    public boolean isDownloadable() {
        // Streams, links and podcast feeds are never downloadable, even over http.
        return isWebUri() && trackType == TrackType.AUDIO;
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    // a file bundled in the app's assets, named relative to the playlist folder
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isLink() {
        return trackType == TrackType.LINK;
    }

    // whether the address is worth sharing
    public boolean showUrl() {
        return isWebUri();
    }

    public boolean matches(AudioItem other) {
        // Only uri and title are compared, so items that differ in description or type still
        // match.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal, and a null is never equal to an item.
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings are uri, title and description, in the order writeToParcel
            // wrote them; the null type gives AUDIO until the real type is read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
