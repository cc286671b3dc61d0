/*
 * Tries a fixed list of date patterns in order and returns the first one that reads the trimmed
 * text from start to end.
 */
package com.evvono.quran.Pashto.translation;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and tags carry: RFC 822 (feed pubDate), ISO 8601 and a plain year.
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    /**
     * Null when no format reads the whole text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            // A new parser for each format and call means no SimpleDateFormat instance is shared
            // between threads; Locale.US keeps English day and month names readable on any device.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict parsing rejects out-of-range fields, such as a month 13, instead of rolling
            // them over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            // Requiring the whole text rejects partial matches: the bare yyyy pattern would read
            // the first four characters of an ISO day, but the index would stop short of the
            // length.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
