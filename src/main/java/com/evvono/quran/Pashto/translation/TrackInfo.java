/*
 * An immutable set of six tag strings, built through a Builder. Each setter stores one value and
 * returns the builder for chaining, and build copies whatever has been set into a new TrackInfo.
 * Fields never set stay null, so callers that want no nulls use empty(), which sets all six to
 * empty strings.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Tags of one track.
 */
public final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Package-private, so code outside this package can only obtain instances through the Builder.
     */
    TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** No tags: every field is "". */
    public static TrackInfo empty() {
        return new Builder().title("").artist("").album("").year("").duration("").genre("").build();
    }

    public static class Builder {
        private String title, artist, album, year, duration, genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * The builder can be reused; later setter calls do not change instances already built.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
