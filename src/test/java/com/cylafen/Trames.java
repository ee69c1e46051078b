package com.cylafen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Pour les tests : trames Mode S modulées en I/Q 8 bits (2 échantillons par µs) et un serveur rtl_tcp qui les sert. */
final class Trames {
    /**
     * 12-byte rtl_tcp header: "RTL0", then two 4-byte big-endian values.
     */
    static final byte[] ENTETE_RTL = {'R', 'T', 'L', '0', 0, 0, 0, 5, 0, 0, 0, 29};

    // octets de silence (I et Q à 127) où chaque trame commence 300 échantillons après la précédente
    static byte[] flux(int octets, String... trames) {
        byte[] iq = new byte[octets];
        // 127 is close to the middle of an unsigned 8-bit sample, so this reads as silence.
        Arrays.fill(iq, (byte) 127);
        for (int t = 0; t < trames.length; t++)
            moduler(iq, 100 + 300 * t, trames[t]);
        return iq;
    }

    // préambule à 0, 1, 3,5 et 4,5 µs puis un bit par µs, 1 = impulsion dans la première moitié
    static void moduler(byte[] iq, int debut, String hex) {
        for (int p : new int[]{0, 2, 7, 9})
            iq[2 * (debut + p)] = (byte) 255;
        for (int i = 0; i < 4 * hex.length(); i++) {
            int bit = (Character.digit(hex.charAt(i / 4), 16) >> (3 - i % 4)) & 1;
            // Bit i takes samples 16+2i and 17+2i. For a 1 the pulse goes in the first, for a 0 in
            // the second.
            iq[2 * (debut + 16 + 2 * i + 1 - bit)] = (byte) 255;
        }
    }

    static SamplePacket echantillons(byte[] iq) {
        SamplePacket paquet = new SamplePacket(iq.length / 2);
        // The source's own conversion is used, so detecter sees the same samples as from the
        // driver. It is never opened, so port 0 is not used.
        new RtlsdrSource("127.0.0.1", 0).fillPacketIntoSamplePacket(iq, paquet);
        return paquet;
    }

    // squitter d'identification DF17 de l'adresse donnée, avec sa parité
    static String identification(int adresse) {
        char[] msg = new char[14];
        // 11 bytes (88 bits) are followed by the 24-bit parity from Scheduler.crc, each byte
        // passed as a char of 0 to 255.
        String debut = String.format("8D%06X20000000000000", adresse);
        for (int i = 0; i < 11; i++)
            msg[i] = (char) Integer.parseInt(debut.substring(2 * i, 2 * i + 2), 16);
        return debut + String.format("%06X", Scheduler.crc(msg));
    }

    static class Rappel implements IQSourceInterface.Callback {
        /**
         * Either callback counts it down once. The fields are volatile because the source calls
         * back from its own thread.
         */
        final CountDownLatch fini = new CountDownLatch(1);
        volatile boolean pret = false;
        volatile String erreur = null;

        public void onIQSourceReady(IQSourceInterface source) {
            pret = true;
            fini.countDown();
        }

        public void onIQSourceError(IQSourceInterface source, String message) {
            erreur = message;
            fini.countDown();
        }
    }

    // serveur d'un client : envoie l'entête et le flux, puis garde les commandes reçues
    static class ServeurRtlTcp implements AutoCloseable {
        /**
         * Only one client is ever accepted, on loopback.
         */
        final ServerSocket serveur = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        private final ByteArrayOutputStream commandes = new ByteArrayOutputStream();
        private volatile Socket client;

        ServeurRtlTcp(byte[] entete, byte[] flux) throws IOException {
            Thread t = new Thread(() -> {
                // The client is stored so close() can cut the connection.
                try (Socket client = this.client = serveur.accept()) {
                    OutputStream out = client.getOutputStream();
                    out.write(entete);
                    out.write(flux);
                    out.flush();
                    InputStream in = client.getInputStream();
                    // Reading runs until the client closes. The lock lets commandes() copy a
                    // consistent buffer.
                    for (int b; (b = in.read()) >= 0; )
                        synchronized (commandes) {
                            commandes.write(b);
                        }
                } catch (IOException e) {
                    // client parti
                }
            });
            // As a daemon, a thread still blocked in accept does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return serveur.getLocalPort();
        }

        byte[] commandes() {
            synchronized (commandes) {
                return commandes.toByteArray();
            }
        }

        // ferme aussi la connexion du client, comme un pilote qui s'arrête
        public void close() throws IOException {
            serveur.close();
            // The client is null if nobody has connected yet.
            if (client != null)
                client.close();
        }
    }
}
