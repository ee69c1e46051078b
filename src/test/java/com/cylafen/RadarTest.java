/*
 * Tests DrawView through pixels and drawables read back by Ecran: zoom limits, the convergence
 * alarm, an aircraft list replaced during the alarm computation, and the last known position saved
 * on stop and reused on the next start. NATIVE graphics mode makes Robolectric draw real pixels,
 * which the colour checks need.
 */
package com.cylafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest {
    /**
     * Opaque ARGB colours, compared with the int that Ecran.cible returns for a target.
     */
    static final int VERT = 0xFF00FF00;
    static final int ROUGE = 0xFFFF0000;

    // "-" divise la portée par deux jusqu'à 0,75 km, "+" la double jusqu'à 48 km ; le bandeau du bas suit ; l'écran n'est plus gardé allumé après onStop
    @Test
    public void leZoomResteEntreSesBornes() {
        ActivityController<DisplayActivity> controleur = Robolectric.buildActivity(DisplayActivity.class).setup();
        DrawView radar = Ecran.radar(controleur.get());
        assertTrue(Ecran.dessiner(radar).montre(R.drawable.ecran_basb_24));
        // One touch at this point takes the range from 24 to 12, as the bottom-banner drawables
        // show.
        Ecran.toucher(radar, 88, 880);
        assertTrue(Ecran.dessiner(radar).montre(R.drawable.ecran_basb_12));
        // From 12, four halvings reach 0.75 (12, 6, 3, 1.5, 0.75); the fifth touch checks that the
        // range stays at the lower bound.
        for (int i = 0; i < 5; i++)
            Ecran.toucher(radar, 88, 880);
        assertTrue(Ecran.dessiner(radar).montre(R.drawable.ecran_basb_0p75));
        // From 0.75, six doublings reach 48; the seventh touch checks the upper bound.
        for (int i = 0; i < 7; i++)
            Ecran.toucher(radar, 450, 880);
        assertTrue(Ecran.dessiner(radar).montre(R.drawable.ecran_basb_48));
        controleur.pause().stop();
        assertFalse(controleur.get().wakeLock.isHeld());
        controleur.destroy();
    }

    // Projeté sur 30 s, le trafic qui converge passe en rouge, pas celui qui reste loin, ni un avion détecté sans calcul d'alarme
    @Test
    public void seulLeTraficQuiConvergeDeclencheLAlarme() throws Exception {
        DrawView radar = new DrawView(RuntimeEnvironment.getApplication());
        Ecran.dessiner(radar);
        radar.setParam(300, 200, false, true, true, true, 0, 0);
        radar.setPositionGPS(true, Ecran.fix(45.0, 5.0, 300));
        // Degrees of arc spanned by 1 km on a 6371 km sphere. Latitude offsets use it as is, while
        // the longitude offset is divided by cos 45°, so the first aircraft lies 2 km east of the
        // fix and the second 10 km north.
        double km = Math.toDegrees(1 / 6371.0);
        radar.setAvionADSB(2, new avionADSB[]{
                Ecran.avion(45.0, 5.0 + 2 * km / Math.cos(Math.toRadians(45)), 1000, 150, 270),
                Ecran.avion(45.0 + 10 * km, 5.0, 1000, 150, 90)});
        Ecran ecran = Ecran.dessiner(radar);
        // The alarm colour can appear only after later redraws, so the view is redrawn up to 40
        // times 50 ms apart, about 2 s, until the target at (2, 0) turns red.
        for (int i = 0; i < 40 && ecran.cible(2, 0) != ROUGE; i++) {
            Thread.sleep(50);
            ecran = Ecran.dessiner(radar);
        }
        assertEquals(ROUGE, ecran.cible(2, 0));
        assertEquals(VERT, ecran.cible(0, 10));
        // An aircraft given by relative deltas rather than as avionADSB must still be drawn in
        // green at (-5, 0).
        radar.setAvion("[{\"ident\":\"F-GABC\",\"deltax\":\"-5\",\"deltay\":\"0\",\"deltaz\":\"0\",\"vitesse\":\"0\",\"bearing\":\"0\"}]");
        assertEquals(VERT, Ecran.dessiner(radar).cible(-5, 0));
    }

    // Un nouveau lot d'avions pendant le calcul d'alarme ne fait pas planter son fil
    @Test
    public void unNouveauLotPendantLeCalculDAlarme() throws Exception {
        // Any thread that dies from an uncaught exception, the alarm thread included, records it
        // here; the synchronized list accepts additions from those threads.
        List<Throwable> erreurs = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler avant = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((fil, e) -> erreurs.add(e));
        DrawView radar = new DrawView(RuntimeEnvironment.getApplication());
        Ecran.dessiner(radar);
        radar.setParam(300, 200, false, true, true, true, 0, 0);
        radar.setPositionGPS(true, Ecran.fix(45.0, 5.0, 300));
        avionADSB[] avions = new avionADSB[DisplayActivity.MAX_AVION_DETECTED];
        for (int i = 0; i < DisplayActivity.MAX_AVION_DETECTED; i++)
            avions[i] = Ecran.avion(45.0 + i * 0.01, 5.0, 1000, 150, 90);
        // Switching the count between 1 and the maximum on the same array, with a redraw in
        // between, changes the list size under the alarm computation. The loop stops at the first
        // recorded error or after 400 rounds.
        for (int i = 0; i < 400 && erreurs.isEmpty(); i++) {
            radar.setAvionADSB(1, avions);
            Ecran.dessiner(radar);
            radar.setAvionADSB(DisplayActivity.MAX_AVION_DETECTED, avions);
        }
        // Lets a computation still running finish or fail before the previous handler is restored;
        // comparing with "[]" puts any caught errors in the failure message.
        Thread.sleep(100);
        Thread.setDefaultUncaughtExceptionHandler(avant);
        assertEquals("[]", erreurs.toString());
    }

    // onStop garde le dernier fix ; avec prefUseLastKnownPosition le trafic est dessiné autour de lui avant tout fix
    @Test
    public void laDernierePositionConnueSertAvantLeFix() throws Exception {
        ActivityController<DisplayActivity> controleur = Robolectric.buildActivity(DisplayActivity.class).setup();
        DrawView radar = Ecran.radar(controleur.get());
        Ecran.dessiner(radar);
        Ecran.tic(controleur.get());                        // juste après un message d'une seconde, le fix arrive avant le suivant
        Ecran.fixe(46.5, 6.25);
        Ecran.tic(controleur.get());
        radar.setAvionADSB(1, new avionADSB[]{Ecran.avion(46.0, 6.0, 1000, 100, 90)});
        controleur.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("46.5", prefs.getString("prefLastLatKnowPosition", null));
        assertEquals("6.25", prefs.getString("prefLastLonKnowPosition", null));

        prefs.edit().putBoolean("prefUseLastKnownPosition", true).commit();
        ActivityController<DisplayActivity> controleur2 = Robolectric.buildActivity(DisplayActivity.class).setup();
        DrawView radar2 = Ecran.radar(controleur2.get());
        Ecran.dessiner(radar2);             // le trafic du premier radar, sans plantage
        // Places the aircraft 5 km north of the saved position, so a green target at (0, 5) shows
        // that the saved position is the centre.
        radar2.setAvionADSB(1, new avionADSB[]{Ecran.avion(46.5 + Math.toDegrees(5 / 6371.0), 6.25, 1000, 100, 90)});
        assertEquals(VERT, Ecran.dessiner(radar2).cible(0, 5));
        controleur2.pause().stop().destroy();
    }
}
