package com.prirovan.connector.sdk.util;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format of the C1 JSON: ISO 8601 text. Dates are written in UTC with milliseconds
 * ("2024-01-31T09:30:00.000Z"); reading also takes them without milliseconds, with a "+01:00"
 * style offset, as a plain day ("2024-01-31"), or as a number of seconds or milliseconds since
 * the epoch.
 */
public class DateJsonAdapter extends JsonAdapter<Date> {

    private static final String WRITE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] READ_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    /**
     * Numbers below this are taken as seconds (up to the year 5138), larger ones as milliseconds.
     */
    private static final long MAX_SECONDS = 100000000000L;

    @Override
    public Date fromJson(JsonReader reader) throws IOException {
        JsonReader.Token token = reader.peek();
        if (token == JsonReader.Token.NULL) {
            return reader.nextNull();
        }
        if (token == JsonReader.Token.NUMBER) {
            long value = reader.nextLong();
            return new Date(Math.abs(value) < MAX_SECONDS ? value * 1000 : value);
        }
        String text = reader.nextString();
        Date date = parse(text);
        if (date == null) {
            throw new JsonDataException("Not a date: \"" + text + "\" at " + reader.getPath());
        }
        return date;
    }

    @Override
    public void toJson(JsonWriter writer, Date value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(newFormat(WRITE_PATTERN).format(value));
        }
    }

    /**
     * "Z" and "+hh:mm" offsets are turned into "+0000" and "+hhmm", the form SimpleDateFormat reads
     * on every Android version. Text without an offset is UTC.
     */
    private static Date parse(String text) {
        String normalized = text.trim();
        if (normalized.endsWith("Z") || normalized.endsWith("z")) {
            normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
        } else if (normalized.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
            normalized = normalized.substring(0, normalized.length() - 3) + normalized.substring(normalized.length() - 2);
        }
        for (String pattern : READ_PATTERNS) {
            SimpleDateFormat format = newFormat(pattern);
            format.setLenient(false);
            try {
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(normalized, position);
                if (date != null && position.getIndex() == normalized.length()) {
                    return date;
                }
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each use gets its own.
     */
    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
