/*
 * Runs RtlsdrSource against the local rtl_tcp imitation in Trames. open reports through the
 * callback, the settings go out as bytes that the server reads back, and the stream returns
 * through getPacket. Unreachable or foreign servers must end in onIQSourceError.
 */
package com.cylafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtlsdrSourceTest {

    // Poignée de main, commandes des réglages, paquets relus octet pour octet
    @Test
    public void lesReglagesPartentEtLeFluxRevient() throws Exception {
        // Each byte is i*7 truncated to 8 bits, so a lost, duplicated or reordered chunk changes
        // the comparison.
        byte[] flux = new byte[3000];
        for (int i = 0; i < flux.length; i++)
            flux[i] = (byte) (i * 7);
        try (Trames.ServeurRtlTcp serveur = new Trames.ServeurRtlTcp(Trames.ENTETE_RTL, flux)) {
            RtlsdrSource source = new RtlsdrSource("127.0.0.1", serveur.port());
            source.setAutomaticGainControl(true);
            source.setFrequency(1090000000L);
            source.setSampleRate(2000000);
            Trames.Rappel rappel = new Trames.Rappel();
            // open returns at once; readiness or failure comes later through the callback, which
            // releases the latch.
            assertTrue(source.open(null, rappel));
            assertTrue(rappel.fini.await(10, TimeUnit.SECONDS));
            assertTrue(rappel.pret);
            assertTrue(source.isOpen());
            source.setManualGain(true);

            source.startSampling();
            ByteArrayOutputStream recu = new ByteArrayOutputStream();
            // The three packets together must equal the 3000 bytes the server sent, in order.
            for (int i = 0; i < 3; i++)
                recu.write(source.getPacket(1000));
            assertArrayEquals(flux, recu.toByteArray());
            source.close();
            assertFalse(source.isOpen());

            byte[] attendu = {1, 0x40, (byte) 0xF8, 0x14, (byte) 0x80, 2, 0, 0x1E, (byte) 0x84, (byte) 0x80, 3, 0, 0, 0, 0, 8, 0, 0, 0, 1, 3, 0, 0, 0, 1};
            // The server thread collects commands asynchronously, so the test polls for up to 5 s
            // until all expected bytes are there.
            for (int i = 0; i < 50 && serveur.commandes().length < attendu.length; i++)
                Thread.sleep(100);
            assertArrayEquals(attendu, serveur.commandes());
        }
    }

    // Rien à l'écoute, ou un serveur qui n'est pas rtl_tcp : onIQSourceError
    @Test
    public void uneSourceInjoignableOuEtrangereDonneUneErreur() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket libre = new ServerSocket(0)) {
            port = libre.getLocalPort();
        }
        Trames.Rappel rappel = new Trames.Rappel();
        new RtlsdrSource("127.0.0.1", port).open(null, rappel);
        assertTrue(rappel.fini.await(20, TimeUnit.SECONDS));
        assertNotNull(rappel.erreur);

        // A header that is not the rtl_tcp one must make open fail and leave the source closed.
        try (Trames.ServeurRtlTcp serveur = new Trames.ServeurRtlTcp("HTTP/1.1 200".getBytes(), new byte[0])) {
            RtlsdrSource source = new RtlsdrSource("127.0.0.1", serveur.port());
            Trames.Rappel rappel2 = new Trames.Rappel();
            source.open(null, rappel2);
            assertTrue(rappel2.fini.await(10, TimeUnit.SECONDS));
            assertNotNull(rappel2.erreur);
            assertFalse(source.isOpen());
        }
    }
}
