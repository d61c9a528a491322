/*
 * Shows the settings screen built from the settings XML, stored in the "naturalForms" preferences
 * file, and sets the paused preference to false each time the screen is created.
 */
package net.qualavik.naturalforms.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

/** The app's settings (res/xml/settings.xml), kept in the preferences file SharedPreferenceManager reads. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is set before the XML is loaded so that the preferences read from and save to
        // this file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("naturalForms");
        addPreferencesFromResource(R.xml.settings);
        SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);
    }
}
