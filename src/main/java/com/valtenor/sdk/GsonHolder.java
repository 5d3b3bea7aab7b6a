/*
 * Lazily builds a Gson with DateAdapters' serializer and deserializer registered for Date. It
 * keeps that Gson in a static field and returns the same instance on later calls.
 */
package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

class GsonHolder {

    private static Gson gson;

    public static Gson getGson() {
        if(gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, DateAdapters.serializer)
                    .registerTypeAdapter(Date.class, DateAdapters.deserializer)
                    .create();
        }

        return gson;
    }
}
