/*
 * Wraps one private SharedPreferences file named naturalForms, with keys given as string resource
 * ids that are resolved to their text through the application context. The static initializer
 * opens the file when the class is first used, so the application instance must exist by then.
 * Getters return a default for a missing key. Setters write with apply(), which updates memory at
 * once and saves to disk in the background.
 */
package net.qualavik.naturalforms.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.qualavik.naturalforms.NaturalFormsApplication;

public class SharedPreferenceManager {
    /**
     * Opened once; setPreferences leaves it untouched when it is already set.
     */
    private static SharedPreferences naturalFormsPreferences;

    static {
        setPreferences();
    }

    private static Context getContext() {
        return NaturalFormsApplication.GetInstance().getApplicationContext();
    }

    private static void setPreferences() {
        if (naturalFormsPreferences == null) {
            naturalFormsPreferences = getContext().getSharedPreferences("naturalForms", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null for a missing key, and a NullPointerException from an unset context or
     * preference file is logged and also gives null. A key stored as another type makes
     * SharedPreferences throw ClassCastException, which is not caught here. Flags saved as the
     * strings "true" and "false" must therefore be read with this method, not with
     * getBooleanPreference.
     */
    public static String getPreference(int resourceKey) {
        try {
            return naturalFormsPreferences.getString(getContext().getResources().getString(resourceKey), null);
        } catch (NullPointerException e) {
            Log.e("getPreferences", "Exception - Context not set properly");
            return null;
        }
    }

    /**
     * Returns false when the key is missing or the context is not ready.
     */
    public static boolean getBooleanPreference(int resourceKey) {
        try {
            return naturalFormsPreferences.getBoolean(getContext().getResources().getString(resourceKey), false);
        } catch (NullPointerException e) {
            Log.e("getPreferences", "Exception - Context not set properly");
            return false;
        }
    }

    public static int getIntPreference(int resourceKey) {
        try {
            return naturalFormsPreferences.getInt(getContext().getResources().getString(resourceKey), 0);
        } catch (NullPointerException e) {
            Log.e("getPreferences", "Exception - Context not set properly");
            return 0;
        }
    }

    /**
     * Returns 0 rather than null when the key is missing or the context is not ready.
     */
    public static Long getLongPreference(int resourceKey) {
        try {
            return naturalFormsPreferences.getLong(getContext().getResources().getString(resourceKey), 0);
        } catch (NullPointerException e) {
            Log.e("getPreferences", "Exception - Context not set properly");
            return (long) 0;
        }
    }

    /**
     * Stores text; CsvImport keeps its import flags this way, as "true" or "false".
     */
    public static void setPreference(int resourceKey, String value) {
        SharedPreferences.Editor editor = naturalFormsPreferences.edit();
        editor.putString(getContext().getResources().getString(resourceKey), value);
        editor.apply();
    }

    public static void setPreference(int resourceKey, boolean value) {
        SharedPreferences.Editor editor = naturalFormsPreferences.edit();
        editor.putBoolean(getContext().getResources().getString(resourceKey), value);
        editor.apply();
    }

    public static void setPreference(int resourceKey, int value) {
        SharedPreferences.Editor editor = naturalFormsPreferences.edit();
        editor.putInt(getContext().getResources().getString(resourceKey), value);
        editor.apply();
    }

    /**
     * The Long is unboxed for putLong, so a null value throws NullPointerException.
     */
    public static void setPreference(int resourceKey, Long value) {
        SharedPreferences.Editor editor = naturalFormsPreferences.edit();
        editor.putLong(getContext().getResources().getString(resourceKey), value);
        editor.apply();
    }

}
