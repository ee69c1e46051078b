/*
 * Tests the Mode S decoding in Scheduler. One path runs end to end through RtlsdrSource and the
 * Trames server; the other calls detecter directly with I/Q samples from Trames and explicit
 * timestamps. The direct calls use a Scheduler with no source or callback, so only detecter and
 * the aircraft table are exercised, and T0 fixes the clock for the timing rules.
 */
package com.cylafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * Hex frames that Trames.flux modulates into I/Q; IMPAIRE and PAIRE carry the same address,
     * 40621D.
     */
    static final String IDENT = "8D4840D6202CC371C32CE0576098";
    static final String IMPAIRE = "8D40621D58C386435CC412692AD6";
    static final String PAIRE = "8D40621D58C382D690C8AC2863A7";
    static final String VITESSE = "8D485020994409940838175B284F";
    static final long T0 = 1700000000000L;

    /**
     * Linear search of the table by address; it returns null when absent, so a missing aircraft
     * fails on the next field access.
     */
    static aircraft avion(Scheduler scheduler, int addr) {
        for (int i = 0; i < scheduler.getNbAviondetected(); i++)
            if (scheduler.getAviondetected(i).addr == addr)
                return scheduler.getAviondetected(i);
        return null;
    }

    // Les trames publiques, servies en I/Q par rtl_tcp à RtlsdrSource, sortent du Scheduler en avions
    @Test
    public void lesSquittersDonnentLesAvions() throws Exception {
        byte[] flux = Trames.flux(2 * DisplayActivity.BUFF_SIZE, IDENT, IMPAIRE, PAIRE, VITESSE);
        try (Trames.ServeurRtlTcp serveur = new Trames.ServeurRtlTcp(Trames.ENTETE_RTL, flux)) {
            RtlsdrSource source = new RtlsdrSource("127.0.0.1", serveur.port());
            Trames.Rappel rappel = new Trames.Rappel();
            source.open(null, rappel);
            assertTrue(rappel.fini.await(10, TimeUnit.SECONDS));
            Scheduler scheduler = new Scheduler(source, rappel);
            scheduler.start();
            // Four frames give three aircraft because the two position frames share an address;
            // the loop waits up to 5 s for them.
            for (int i = 0; i < 50 && scheduler.getNbAviondetected() < 3; i++)
                Thread.sleep(100);
            scheduler.stopScheduler();
            scheduler.join(2000);
            assertFalse(scheduler.isAlive());

            assertEquals(3, scheduler.getNbAviondetected());
            aircraft klm = avion(scheduler, 0x4840D6);
            assertEquals("KLM1023", new String(klm.flight).trim());
            assertEquals("4840D6", new String(klm.hexaddr).trim());
            aircraft positionne = avion(scheduler, 0x40621D);
            assertEquals(38000, positionne.altitude);
            assertEquals(52.2572, positionne.lat, 0.0001);
            assertEquals(3.9194, positionne.lon, 0.0001);
            assertEquals(2, positionne.messages);
            aircraft rapide = avion(scheduler, 0x485020);
            assertEquals(159, rapide.speed);
            assertEquals(182, rapide.track);
            // On this threaded path seen follows the wall clock, so it is compared with the
            // current time within 10 s.
            assertTrue(Math.abs(rapide.seen - System.currentTimeMillis()) < 10000);
        }
    }

    // Un pilote qui s'arrête : le Scheduler le signale à l'activité et finit
    @Test
    public void laSourcePerdueEstSignalee() throws Exception {
        Trames.Rappel rappel = new Trames.Rappel();
        Scheduler scheduler;
        // The stream is empty, and leaving the try closes the server and its client socket; the
        // Scheduler must report through the callback and end within 5 s.
        try (Trames.ServeurRtlTcp serveur = new Trames.ServeurRtlTcp(Trames.ENTETE_RTL, new byte[0])) {
            RtlsdrSource source = new RtlsdrSource("127.0.0.1", serveur.port());
            source.open(null, rappel);
            assertTrue(rappel.fini.await(10, TimeUnit.SECONDS));
            scheduler = new Scheduler(source, rappel);
            scheduler.start();
        }
        scheduler.join(5000);
        assertFalse(scheduler.isAlive());
        assertNotNull(rappel.erreur);
    }

    // Une trame au CRC faux est ignorée ; une trame à cheval sur deux paquets est trouvée
    @Test
    public void trameFausseOuACheval() {
        Scheduler scheduler = new Scheduler(null, null);
        // Replaces the hex digit at index 10, a '2', with '3', flipping one bit, so the parity no
        // longer matches and no aircraft is added.
        String fausse = IDENT.substring(0, 10) + "3" + IDENT.substring(11);
        scheduler.detecter(Trames.echantillons(Trames.flux(2000, fausse)), T0);
        assertEquals(0, scheduler.getNbAviondetected());

        byte[] iq = Trames.flux(4000, IDENT);
        // Trames.flux puts the frame at sample 100, and 112 bits take 240 samples, so the frame
        // spans samples 100 to 339. Cutting at byte 400, which is sample 200, splits it across the
        // two calls.
        scheduler.detecter(Trames.echantillons(Arrays.copyOfRange(iq, 0, 400)), T0);
        scheduler.detecter(Trames.echantillons(Arrays.copyOfRange(iq, 400, 4000)), T0);
        assertEquals(0x4840D6, scheduler.getAviondetected(0).addr);
    }

    // Pas de position sur une seule parité ni sur une paire à plus de 10 s ; la paire rapprochée la donne
    @Test
    public void laPositionVeutUnePaireRapprochee() {
        Scheduler scheduler = new Scheduler(null, null);
        scheduler.detecter(Trames.echantillons(Trames.flux(2000, IMPAIRE)), T0);
        assertEquals(0, scheduler.getAviondetected(0).lat, 0);
        // This frame comes 10001 ms after the odd one, just over the 10 s limit, so the pair gives
        // no position.
        scheduler.detecter(Trames.echantillons(Trames.flux(2000, PAIRE)), T0 + 10001);
        assertEquals(0, scheduler.getAviondetected(0).lat, 0);
        // This odd frame comes 1999 ms after the even one, inside the limit, so the position is
        // computed.
        scheduler.detecter(Trames.echantillons(Trames.flux(2000, IMPAIRE)), T0 + 12000);
        assertEquals(52.26, scheduler.getAviondetected(0).lat, 0.01);
    }

    // La table garde au plus MAX_AVION_DETECTED avions et oublie ceux muets depuis 60 s
    @Test
    public void laTableEstBorneeEtOublie() {
        Scheduler scheduler = new Scheduler(null, null);
        // The loop runs MAX_AVION_DETECTED + 1 times with distinct addresses, one more than the
        // table keeps.
        for (int i = 0; i <= DisplayActivity.MAX_AVION_DETECTED; i++)
            scheduler.detecter(Trames.echantillons(Trames.flux(2000, Trames.identification(0x100000 + i))), T0);
        assertEquals(DisplayActivity.MAX_AVION_DETECTED, scheduler.getNbAviondetected());
        // A buffer with no frame still runs the expiry: at exactly 60000 ms the entries stay, and
        // at 60001 ms they are dropped, so expiry needs strictly more than 60 s.
        scheduler.detecter(Trames.echantillons(Trames.flux(2000)), T0 + 60000);
        assertEquals(DisplayActivity.MAX_AVION_DETECTED, scheduler.getNbAviondetected());
        scheduler.detecter(Trames.echantillons(Trames.flux(2000)), T0 + 60001);
        assertEquals(0, scheduler.getNbAviondetected());
    }
}
