/*
 * Shares one Gson, set up for Joda DateTime, through a static instance that init must create
 * first. It moves objects into and out of Android Bundles as a JSON string under the json key, and
 * converts objects between types by a JSON round trip.
 */
package se.melroro.common.misc;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JsonSerializer {

    public static JsonSerializer instance;
    public static void init() {
        instance = new JsonSerializer();
    }
    public static JsonSerializer getInstance() {
        return instance;
    }

    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(JodaDateTimeGsonTypeAdapterFactory.INSTANCE).create();

    private JsonSerializer() { }

    public Bundle toBundle(Object object) {
        String json = getGson().toJson(object);
        Bundle retVal = new Bundle();
        retVal.putString("json", json);
        return retVal;
    }

    public <T> T fromBundle(Bundle bundle, Class<T> clz) {
        String json = bundle.getString("json");
        return getGson().fromJson(json, clz);
    }

    /**
     * Serializes and then parses into the target Type, so fields carry over by their JSON names.
     */
    public Object convert(Object object, Type clz) {
        return gson.fromJson(gson.toJson(object), clz);
    }

    public Gson getGson() {
        return gson;
    }
}
