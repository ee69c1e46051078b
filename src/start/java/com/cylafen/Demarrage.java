/*
 * Drives the app under Robolectric as a manual run rather than a check: it stores the server
 * address in the default preferences, follows the launcher intent through three activities, then
 * repeatedly feeds a fixed GPS position, lets the main looper run and redraws the radar view.
 * Position, altitude, duration and server come from system properties with defaults.
 */
package com.cylafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/* ===========================================================================
    Démarrage de l'application sous Robolectric (voir README), hors de la suite de tests :
    l'activité de lancement du manifeste, son bouton, celui de PageInfo, puis le radar.
    L'hôte fait sa part : adresse du serveur, réseau disponible, un fix GPS par seconde,
    une image du radar par seconde ; la dernière est enregistrée en PNG.
   =========================================================================== */

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp")
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        // Each value can be overridden with a JVM system property, for example -Dsecondes=60.
        double lat = Double.parseDouble(System.getProperty("lat", "45.7"));
        double lon = Double.parseDouble(System.getProperty("lon", "5.0"));
        double altitude = Double.parseDouble(System.getProperty("alt", "300"));
        int secondes = Integer.parseInt(System.getProperty("secondes", "20"));
        Application application = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the address is stored before the first activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("prefServerAddress", System.getProperty("serveur", "127.0.0.1:8089")).commit();

        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<? extends Activity> controleur = null;
        // Page 0 is the launcher activity. Pages 1 and 2 click the first child of the content view
        // and build whatever activity that click started, so the third controller holds the radar
        // screen.
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                ((ViewGroup) controleur.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
                intent = shadowOf(controleur.get()).getNextStartedActivity();
            }
            controleur = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            System.out.println("Activité : " + controleur.get().getClass().getSimpleName());
        }
        // Broadcasts a connectivity change so registered receivers react as if the network had
        // just come up.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The cast requires the radar screen's first content child to be a DrawView.
        DrawView radar = (DrawView) ((ViewGroup) controleur.get().findViewById(android.R.id.content)).getChildAt(0);
        LocationManager gps = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Bitmap ecran = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        for (int s = 0; s < secondes; s++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAltitude(altitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            // Idles the main looper every 20 ms for one second, so posted messages and location
            // callbacks run on this thread while background threads keep going in real time.
            for (long fin = System.currentTimeMillis() + 1000; System.currentTimeMillis() < fin; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            // Each second redraws into the same bitmap, so only the last frame is saved.
            radar.draw(new Canvas(ecran));
        }
        controleur.pause().stop().destroy();

        // Relative path, resolved against the working directory of the run.
        File png = new File("target/radar.png");
        try (FileOutputStream sortie = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            ecran.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("Image du radar : " + png.getAbsolutePath());
    }
}
