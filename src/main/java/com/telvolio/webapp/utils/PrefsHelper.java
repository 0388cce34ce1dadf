/*
 * Reads and writes the private preferences file share_data, storing an int or a string depending
 * on the runtime type of the value or default.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Integer)
            return sp.getInt(key, (Integer) defaultValue);
        // Any default that is not an Integer, null included, is cast to String; a default of
        // another type throws ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else
            editor.putString(key, (String) value);
        // apply writes to disk in the background, but the next get sees the new value at once.
        editor.apply();
    }
}
