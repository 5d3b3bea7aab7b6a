package com.valtenor.sdk;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

/**
 * Gson adapters for Date in the API's format (DateFormatter). A JSON number is read as epoch
 * milliseconds; an empty or unreadable string is read as null.
 */
class DateAdapters {

    static final JsonSerializer<Date> serializer = (date, type, context) ->
            new JsonPrimitive(DateFormatter.format(date));

    static final JsonDeserializer<Date> deserializer = (json, type, context) -> {
        // getAsJsonPrimitive throws for a JSON object or array, so only numbers and strings are
        // read.
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isNumber())
            return new Date(value.getAsLong());
        return DateFormatter.parse(value.getAsString());
    };
}
