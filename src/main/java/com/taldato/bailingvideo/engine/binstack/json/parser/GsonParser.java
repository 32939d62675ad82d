package com.taldato.bailingvideo.engine.binstack.json.parser;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class GsonParser {

    /**
     * Each call builds a new Gson instance and returns the parsed object as Object, so the caller
     * must cast it to clazz.
     */
    public static Object jsonToModule(Class<?> clazz, String module) {
        Gson gson = new Gson();
        return gson.fromJson(module, clazz);
    }

    public static <T> List<T> jsonToArrayList(String json, Class<T[]> clazz) {
        Gson gson = new Gson();
        T[] array = gson.fromJson(json, clazz);

        // Arrays.asList gives a fixed-size view of the array, so add and remove throw. Gson
        // returns null for empty input, and asList then throws NullPointerException.
        return Arrays.asList(array);
    }

    public static String moduleTojson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    public static String moduleTojson(Object[] object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

}
