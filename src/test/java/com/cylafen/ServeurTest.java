/*
 * Runs DisplayActivity against a local JDK HttpServer that records each request and answers with a
 * fixed aerodrome list. It checks the position report, the aerodrome request and the server
 * indicator. The handler runs on the server's threads, so shared state sits in a synchronized list
 * and in an AtomicInteger whose status the test switches to 500 mid-run.
 */
package com.cylafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServeurTest {

    // Avec un fix et le réseau : la position est postée, les aérodromes lus en entier arrivent au radar, une erreur éteint le témoin serveur
    @Test
    public void laPositionPartEtLesAerodromesReviennent() throws Exception {
        List<String> requetes = Collections.synchronizedList(new ArrayList<String>());
        AtomicInteger statut = new AtomicInteger(200);
        // Port 0 lets the system pick a free loopback port; its number goes into prefServerAddress
        // below.
        HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/", echange -> {
            requetes.add(echange.getRequestURI() + " " + new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Two aerodromes, the second without typeAD, sent with their exact byte length in the
            // headers.
            byte[] reponse = "[{\"identAD\":\"LFLY\",\"latAD\":\"46.52\",\"lonAD\":\"6.27\",\"typeAD\":\"M\"},{\"identAD\":\"LFLL\",\"latAD\":\"45.72\",\"lonAD\":\"5.08\"}]".getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(statut.get(), reponse.length);
            echange.getResponseBody().write(reponse);
            echange.close();
        });
        serveur.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("prefServerAddress", "127.0.0.1:" + serveur.getAddress().getPort()).commit();
            ActivityController<DisplayActivity> controleur = Robolectric.buildActivity(DisplayActivity.class).setup();
            DrawView radar = Ecran.radar(controleur.get());
            Ecran.dessiner(radar);
            // The connectivity broadcast reaches the activity's receivers only when the main
            // looper is idled on the next line.
            controleur.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            controleur.pause().resume();            // compteur à 0 : les aérodromes sont demandés au prochain fix
            // Ecran.attendre is given the position 46.5, 6.25 and a condition: a green server
            // indicator and LFLY among the drawn texts.
            Ecran.attendre(46.5, 6.25, () -> {
                Ecran ecran = Ecran.dessiner(radar);
                return ecran.montre(R.drawable.temoins_serveur_vert) && ecran.textes.contains("LFLY");
            });
            // findFirst().get() throws when no report was posted.
            String rapport = requetes.stream().filter(r -> r.startsWith("/receptionADSB.php ")).findFirst().get();
            assertTrue(rapport, rapport.contains("identavion=X-ADSB&latavion=46.5&lonavion=6.25&altavion=300.0"));
            // A GET has an empty body, hence the trailing space after the URI; identavion is empty
            // in the query.
            assertTrue(requetes.toString(), requetes.contains("/requestAD.php?identavion=&latavion=46.5&lonavion=6.25 "));

            statut.set(500);
            Ecran.attendre(46.5, 6.25, () -> Ecran.dessiner(radar).montre(R.drawable.temoins_serveur_eteint));
            controleur.pause().stop().destroy();
        } finally {
            // Stopped in finally so that the port and threads are released even when an assertion
            // fails.
            serveur.stop(0);
        }
    }
}
