/*
 * Static wrapper over the app's default SharedPreferences that reads and writes single values by
 * key. init must run before any other call, because every method reads the static prefs field.
 * Only the context from the first init is used, and later calls are ignored.
 */
package com.obsalin.watch2.Iflytek.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PrefsHelper
{
    private static SharedPreferences     prefs;
    private static SharedPreferences.Editor editor;

    public static void init(Context context)
    {
        if (prefs == null)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static void putString(String key, String value)
    {
        // Each write opens a fresh editor and commits synchronously, so the value is stored when
        // the method returns; the success result of commit is discarded.
        editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    public static void putInt(String key, int value)
    {
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(String key, int defValue)
    {
        return prefs.getInt(key, defValue);
    }

    public static void putLong(String key, long value)
    {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(String key, long defValue)
    {
        return prefs.getLong(key, defValue);
    }

    public static void putBoolean(String key, boolean value)
    {
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * The value is boxed from the primitive lookup, so callers get the stored or default value and
     * never null.
     */
    public static Boolean getBoolean(String key, boolean defValue)
    {
        return prefs.getBoolean(key, defValue);
    }

    public static void putStringSet(String key, Set<String> value)
    {
        editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    public static Set<String> getStringSet(String key, Set<String> defValue)
    {
        return prefs.getStringSet(key, defValue);
    }
}
