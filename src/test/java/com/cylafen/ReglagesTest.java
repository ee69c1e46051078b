/*
 * Seeds the preferences before the activity starts, then opens the settings screen with the intent
 * recorded after a touch on the radar. It then changes a list preference and reads the view's
 * private threshold by reflection.
 */
package com.cylafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReglagesTest {

    // Le bouton config ouvre PrefActivity, qui montre la dernière position ; une distance changée arrive à DrawView
    @Test
    public void lesReglagesArriventAuRadar() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are in place before DisplayActivity and
        // PrefActivity read them.
        prefs.edit().putString("prefLastLatKnowPosition", "46.5").putString("prefLastLonKnowPosition", "6.25").commit();
        ActivityController<DisplayActivity> controleur = Robolectric.buildActivity(DisplayActivity.class).setup();
        DisplayActivity activite = controleur.get();
        DrawView radar = Ecran.radar(activite);
        Ecran.dessiner(radar);
        Ecran.toucher(radar, 300, 40);
        Intent versReglages = shadowOf(activite).getNextStartedActivity();
        PreferenceActivity reglages = Robolectric.buildActivity(PrefActivity.class, versReglages).setup().get();
        assertEquals("46.5", reglages.findPreference("prefLastLatKnowPosition").getSummary());
        assertEquals("6.25", reglages.findPreference("prefLastLonKnowPosition").getSummary());

        ((ListPreference) reglages.findPreference("prefHorizontalDistance")).setValue("500");
        // Idling the main looper lets any posted work triggered by the change run before the field
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Field seuil = DrawView.class.getDeclaredField("valSeuilDistance");
        seuil.setAccessible(true);
        // assertEquals compares boxed objects here, so the field must hold a long: a Long 500
        // never equals an Integer 500.
        assertEquals(500L, seuil.get(radar));
        controleur.pause().stop().destroy();
    }
}
