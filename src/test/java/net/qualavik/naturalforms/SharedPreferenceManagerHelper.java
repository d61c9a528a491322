package net.qualavik.naturalforms;

import net.qualavik.naturalforms.service.SharedPreferenceManager;

final class SharedPreferenceManagerHelper {
    static void sortByName(boolean byName) {
        SharedPreferenceManager.setPreference(R.string.preference_sort_by_name, byName);
    }
}
