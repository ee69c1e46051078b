package com.cylafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Pour les tests : le radar dessiné comme sur un écran de 540 x 960, avec ce qui y a été dessiné. */
final class Ecran extends Canvas {
    static final int LARGEUR = 540;
    static final int HAUTEUR = 960;
    /**
     * 540 / 48 = 11.25 px per km, so the width spans twice the 24 km range.
     */
    static final double ECHELLE = LARGEUR / 48.0;           // pixels par km à la portée de 24 km
    /**
     * Static, so it keeps increasing across tests; each fix is 1000 ms after the previous one.
     */
    static long tempsGps = 1700000000000L;

    final Bitmap image;
    final List<Bitmap> images = new ArrayList<Bitmap>();
    final List<String> textes = new ArrayList<String>();

    private Ecran(Bitmap image) {
        super(image);
        this.image = image;
    }

    static Ecran dessiner(DrawView radar) {
        Ecran ecran = new Ecran(Bitmap.createBitmap(LARGEUR, HAUTEUR, Bitmap.Config.ARGB_8888));
        radar.draw(ecran);
        return ecran;
    }

    /**
     * Records what was drawn, so tests can check icons and labels without comparing pixels.
     */
    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        images.add(bitmap);
        super.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        textes.add(text);
        super.drawText(text, x, y, paint);
    }

    /**
     * True if any drawn bitmap has exactly the same pixels as the decoded drawable.
     */
    boolean montre(int drawable) {
        Bitmap attendu = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        for (Bitmap bitmap : images)
            if (bitmap.sameAs(attendu))
                return true;
        return false;
    }

    // couleur de la cible à dx km à l'est et dy km au nord du centre
    int cible(double dx, double dy) {
        // Screen y grows downward, so north is subtracted. Offsets are truncated: dx = 2 gives x =
        // 270 + 22.
        return image.getPixel(LARGEUR / 2 + (int) (dx * ECHELLE), HAUTEUR / 2 - (int) (dy * ECHELLE));
    }

    static DrawView radar(Activity activite) {
        return (DrawView) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void toucher(DrawView radar, int x, int y) {
        // Sends only an ACTION_UP, with down and event times of 0.
        radar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static avionADSB avion(double lat, double lon, int altitude, int vitesse, int cap) {
        avionADSB avion = new avionADSB();
        avion.lat = lat;
        avion.lon = lon;
        avion.altitude = altitude;
        avion.speed = vitesse;
        avion.track = cap;
        avion.seen = System.currentTimeMillis();
        return avion;
    }

    // un fix GPS à l'arrêt, chaque fois à une nouvelle seconde
    static Location fix(double lat, double lon, double altitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(altitude);
        fix.setTime(tempsGps += 1000);
        return fix;
    }

    // donne un nouveau fix GPS à DisplayActivity
    static void fixe(double lat, double lon) {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(fix(lat, lon, 300));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // attend le prochain message d'une seconde de DisplayActivity et le traite (pas seulement ce qu'une ancienne source poste)
    static void tic(DisplayActivity activite) throws Exception {
        Field champ = DisplayActivity.class.getDeclaredField("myViewUpdateHandler");
        champ.setAccessible(true);
        Handler messages = (Handler) champ.get(activite);
        // Waits at most 400 × 5 ms = 2 s for a message with what = 1, then runs the looper either
        // way.
        for (int i = 0; i < 400 && !messages.hasMessages(1); i++)
            Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // fait tourner la boucle principale (15 s au plus : les aérodromes sont demandés toutes les 11 s) jusqu'à la condition, avec un nouveau fix à chaque tour
    static void attendre(double lat, double lon, BooleanSupplier condition) throws InterruptedException {
        // At least 300 × 50 ms = 15 s before giving up. The test then fails on the assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            fixe(lat, lon);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
