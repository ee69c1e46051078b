/*
 * Builds a settings screen from R.xml.preferences. It shows the last saved latitude and longitude,
 * read from the default SharedPreferences, as the summaries of the two position preferences.
 */
package com.cylafen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

// Classe associée au fichier XML de préférences //
public class PrefActivity extends PreferenceActivity {
    private static String deviceId = "null";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Preference pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Charge le XML des préférences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must come before the findPreference calls below, which return null for keys that are not
        // yet inflated.
        addPreferencesFromResource(R.xml.preferences);

        //Préférences affichant la dernière position connue (latitude, longitude)
        Preference prefLatitude = findPreference("prefLastLatKnowPosition");
        // A key that has never been stored falls back to the literal "unknown", so each summary
        // shows that text until a position is saved.
        String param_LastLatitudeKnowPosition = prefs.getString("prefLastLatKnowPosition", "unknown");
        String param_LastLongitudeKnowPosition = prefs.getString("prefLastLonKnowPosition", "unknown");
        prefLatitude.setSummary(param_LastLatitudeKnowPosition);
        Preference prefLongitude = findPreference("prefLastLonKnowPosition");
        prefLongitude.setSummary(param_LastLongitudeKnowPosition);

    }

}
