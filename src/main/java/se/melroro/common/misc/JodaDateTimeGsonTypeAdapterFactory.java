/*
 * Teaches Gson to read and write Joda DateTime as ISO 8601 strings with milliseconds and offset.
 * The factory returns null for any type not assignable to DateTime, which makes Gson try its other
 * adapters.
 */
package se.melroro.common.misc;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public enum JodaDateTimeGsonTypeAdapterFactory implements TypeAdapterFactory {
    INSTANCE;

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (!DateTime.class.isAssignableFrom(rawType)) {
            return null;
        }
        return (TypeAdapter<T>) new DateTimeAdapter();
    }

    private static class DateTimeAdapter extends TypeAdapter<DateTime> {

        public void writeDateTime(JsonWriter out, DateTime value) throws IOException {
            out.value(ISODateTimeFormat.dateTime().print(value));
        }

        @Override
        public void write(JsonWriter out, DateTime value) throws IOException {
            writeDateTime(out, value);
        }

        @Override
        public DateTime read(JsonReader in) throws IOException {
            // A JSON null is consumed and read as a null DateTime.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String s = in.nextString();
            // ISODateTimeFormat.dateTime() requires fractional seconds, so a value ending in whole
            // seconds and Z, such as 12:30:45Z, is rewritten to 12:30:45.000Z before parsing.
            if (s.matches(".*\\:\\d\\dZ$")) {
                s = s.substring(0, s.length() - 1) + ".000Z";
            }
            return ISODateTimeFormat.dateTime().parseDateTime(s);
        }
    }
}
