/*
 * Wraps the app's default SharedPreferences for plain strings and for lists of strings or
 * integers, which are written as JSON array text under one key and parsed back through getArray.
 * Writes use apply, so a read right after a put already sees the new value.
 */
package com.welsalor.procmart_vmi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the app's state in its default SharedPreferences. Lists are stored as JSON arrays, in
 * their order; an absent key reads as an empty string or an empty list.
 */
public class TinyDB {

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = getArray(key);
        for (int i = 0; i < array.length(); i++) {
            // optString gives each element, number or text, in string form; positions keep the
            // stored order.
            list.add(array.optString(i));
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        putString(key, new JSONArray(list).toString());
    }

    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray array = getArray(key);
        for (int i = 0; i < array.length(); i++) {
            // optInt gives 0 for an element that is not a number, so a stored ["x",5] reads back
            // as [0, 5].
            list.add(array.optInt(i));
        }
        return list;
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        // Integer lists are stored just like string lists, so [5, 2] becomes the text [5,2].
        putString(key, new JSONArray(list).toString());
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    private JSONArray getArray(String key) {
        try {
            // A key holding text that is not a JSON array, such as one written with putString,
            // fails to parse and reads as an empty list.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
