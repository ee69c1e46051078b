/*
 * Runs as its own thread. It pulls byte packets from an IQSourceInterface, optionally copies them
 * raw to a recording stream, converts them to samples and scans their magnitudes for Mode S long
 * frames. Each candidate goes through a preamble test, bit slicing, a CRC-24 check and DF17 field
 * extraction. Accepted messages update the shared aircraft table, where even and odd position
 * frames are paired for global CPR decoding. The table and the recording stream each have their
 * own lock, because other threads read the table and start or stop recording while run is active.
 * Magnitudes left at the end of one packet are moved to the front of the buffer, so frames split
 * across two packets are still found.
 */
package com.cylafen;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/* ===========================================================================
    Classe      : Scheduler

    Thread qui lit les paquets I/Q de la source, trouve les trames Mode S
    (1090 MHz, 2 échantillons par µs), décode les squitters ADS-B (DF17) et
    tient la table des avions que lit DisplayActivity.
   =========================================================================== */

public class Scheduler extends Thread {

    static final private String LOGTAG = "Scheduler";

    static private final int PREAMBLE_SAMPLES = 16;                 // 8 µs de préambule
    static private final int LONG_MSG_BITS = 112;
    /**
     * 16 + 2 × 112 = 240 magnitude samples per long frame, at two samples per bit.
     */
    static private final int FRAME_SAMPLES = PREAMBLE_SAMPLES + 2 * LONG_MSG_BITS;
    static private final int CRC_POLY = 0xFFF409;                   // générateur 0x1FFF409 sans son bit de tête
    static private final long CPR_MAX_DELAY = 10000;                // ms entre trame paire et trame impaire
    static private final long AGE_MAX = 60000;                      // ms sans message avant de retirer un avion
    /**
     * 64 entries, so any 6-bit character code from decoder is a valid index.
     */
    static private final String AIS_CHARSET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ##### ###############0123456789######";

    private final IQSourceInterface source;
    private final IQSourceInterface.Callback callback;             // prévenu quand la source est perdue
    private volatile boolean stopRequested = false;
    /**
     * Separate lock so recording changes never wait on the aircraft table lock, and the reverse.
     */
    private final Object verrouEnregistrement = new Object();
    private BufferedOutputStream bufferedOutputStream = null;
    /**
     * Guarded by synchronizing on the list itself in every method that touches it.
     */
    private final ArrayList<aircraft> avions = new ArrayList<aircraft>();

    /**
     * Sized for a carried-over frame plus one packet of samples; detecter grows it if a packet is
     * larger.
     */
    private float[] magnitude = new float[FRAME_SAMPLES + DisplayActivity.BUFF_SIZE / 2];
    private int reste = 0;                                          // échantillons gardés du paquet précédent

    public Scheduler(IQSourceInterface source, IQSourceInterface.Callback callback) {
        this.source = source;
        this.callback = callback;
    }

    public void stopScheduler() {
        stopRequested = true;
    }

    @Override
    public void run() {
        // With RtlsdrSource, getPacket returns null until sampling has started.
        source.startSampling();
        // BUFF_SIZE bytes hold BUFF_SIZE / 2 samples at two bytes per sample.
        SamplePacket samples = new SamplePacket(DisplayActivity.BUFF_SIZE / 2);

        while (!stopRequested) {
            byte[] packet = source.getPacket(DisplayActivity.BUFF_SIZE);
            if (packet == null) {
                // null with the source still open is just a timeout, so the loop tries again; with
                // the source closed, the error is reported once and the thread ends.
                if (!source.isOpen()) {
                    callback.onIQSourceError(source, "connection lost");
                    break;
                }
                continue;
            }
            // The raw bytes are written before returnPacket, since after that the source may
            // refill the same buffer.
            synchronized (verrouEnregistrement) {
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.write(packet);
                    } catch (IOException e) {
                        Log.e(LOGTAG, "run: recording: " + e.getMessage());
                    }
                }
            }
            source.fillPacketIntoSamplePacket(packet, samples);
            // Safe to hand back here because fillPacketIntoSamplePacket has already copied the
            // data into samples.
            source.returnPacket(packet);
            detecter(samples, System.currentTimeMillis());
        }
        source.stopSampling();
    }

    // Cherche les trames dans le reste du paquet précédent suivi de ce paquet
    void detecter(SamplePacket samples, long maintenant) {
        int n = samples.size();
        // copyOf keeps the carried-over magnitudes at the front while growing the buffer.
        if (magnitude.length < reste + n)
            magnitude = Arrays.copyOf(magnitude, reste + n);
        float[] re = samples.re();
        float[] im = samples.im();
        for (int i = 0; i < n; i++)
            magnitude[reste + i] = (float) Math.sqrt(re[i] * re[i] + im[i] * im[i]);

        int total = reste + n;
        int j = 0;
        // A frame needs 240 samples from j. After a decoded frame the scan jumps past it;
        // otherwise it slides one sample.
        while (j + FRAME_SAMPLES <= total)
            j += lireTrame(j, maintenant) ? FRAME_SAMPLES : 1;
        // At most 239 samples are carried over when total is at least 240; with fewer samples, all
        // of them are kept.
        reste = total - j;
        System.arraycopy(magnitude, j, magnitude, 0, reste);

        synchronized (avions) {
            // Walks backwards so remove(i) does not shift entries that are still to be checked.
            for (int i = avions.size() - 1; i >= 0; i--)
                if (maintenant - avions.get(i).seen > AGE_MAX)
                    avions.remove(i);
        }
    }

    // Préambule (impulsions à 0 ; 1 ; 3,5 et 4,5 µs) puis 112 bits en position d'impulsion
    private boolean lireTrame(int j, long maintenant) {
        float[] m = magnitude;
        // Relative tests only, with no absolute threshold: the pulses fall at samples 0, 2, 7 and
        // 9, and the samples between them must be lower.
        if (!(m[j] > m[j + 1] && m[j + 1] < m[j + 2] && m[j + 2] > m[j + 3] && m[j + 3] < m[j]
                && m[j + 4] < m[j] && m[j + 5] < m[j] && m[j + 6] < m[j]
                && m[j + 7] > m[j + 8] && m[j + 8] < m[j + 9] && m[j + 9] > m[j + 6]))
            return false;
        // Two thirds of the mean peak. With all four peaks at 0.6, haut is 0.4, and samples 4, 5
        // and 11 to 14 must stay below it.
        float haut = (m[j] + m[j + 2] + m[j + 7] + m[j + 9]) / 6;
        if (m[j + 4] >= haut || m[j + 5] >= haut || m[j + 11] >= haut || m[j + 12] >= haut || m[j + 13] >= haut || m[j + 14] >= haut)
            return false;

        // Each char holds one unsigned byte, 0 to 255; a new array starts at zero, so only 1 bits
        // need setting.
        char[] msg = new char[14];
        // A bit is 1 when the first half of its period is stronger than the second, filled MSB
        // first: bit 9 sets 0x40 in msg[1].
        for (int i = 0; i < LONG_MSG_BITS; i++)
            if (m[j + PREAMBLE_SAMPLES + 2 * i] > m[j + PREAMBLE_SAMPLES + 2 * i + 1])
                msg[i / 8] |= 1 << (7 - i % 8);

        modesMessage mm = decoder(msg);
        // A rejected candidate returns false, so detecter moves on by a single sample.
        if (mm == null)
            return false;
        mettreAJour(mm, maintenant);
        return true;
    }

    // CRC-24 des 88 premiers bits d'une trame longue
    static int crc(char[] msg) {
        // Bitwise CRC over the 88 data bits, MSB first, in a 24-bit register masked after each
        // shift.
        int crc = 0;
        for (int i = 0; i < LONG_MSG_BITS - 24; i++) {
            int bit = (msg[i / 8] >> (7 - i % 8)) & 1;
            // The feedback bit is the register's top bit XOR the incoming bit; when it is 1, the
            // polynomial is applied.
            int tete = ((crc >> 23) & 1) ^ bit;
            crc = (crc << 1) & 0xFFFFFF;
            if (tete == 1)
                crc ^= CRC_POLY;
        }
        return crc;
    }

    // Squitter DF17 dont le CRC est bon, sinon null
    static modesMessage decoder(char[] msg) {
        modesMessage mm = new modesMessage();
        // Downlink format is the top five bits of the first byte.
        mm.msgtype = msg[0] >> 3;
        // The last three bytes hold the transmitted parity that the computed CRC must equal.
        mm.crc = (msg[11] << 16) | (msg[12] << 8) | msg[13];
        // Any other format or any mismatch returns null; a single flipped bit rejects the frame.
        if (mm.msgtype != 17 || crc(msg) != mm.crc)
            return null;
        mm.crcok = 1;
        mm.msgbits = LONG_MSG_BITS;
        System.arraycopy(msg, 0, mm.msg, 0, 14);
        mm.ca = msg[0] & 7;
        mm.aa1 = msg[1];
        mm.aa2 = msg[2];
        mm.aa3 = msg[3];
        // ME type is the top five bits of byte 4 and the subtype its low three.
        mm.metype = msg[4] >> 3;
        mm.mesub = msg[4] & 7;

        if (mm.metype >= 1 && mm.metype <= 4) {                     // identification
            mm.aircraft_type = mm.metype - 1;
            long caracteres = 0;
            // Bytes 5 to 10 form 48 bits, eight 6-bit characters; shifting by 42 − 6i puts
            // character i in the low six bits, so character 0 comes from bits 47 to 42.
            for (int i = 5; i <= 10; i++)
                caracteres = (caracteres << 8) | msg[i];
            for (int i = 0; i < 8; i++)
                mm.flight[i] = AIS_CHARSET.charAt((int) (caracteres >> (42 - 6 * i)) & 63);
        } else if (mm.metype >= 9 && mm.metype <= 18) {             // position en vol
            // Eleven altitude bits: seven above the Q bit in msg[5] and four from msg[6]. A value
            // of 1040 gives 1040 × 25 − 1000 = 25000 ft. With Q clear, altitude is left unset.
            if ((msg[5] & 1) != 0)                                  // bit Q : pas de 25 ft
                mm.altitude = (((msg[5] >> 1) << 4) | (msg[6] >> 4)) * 25 - 1000;
            mm.tflag = (msg[6] >> 3) & 1;
            // fflag marks the odd (1) or even (0) CPR format, which mettreAJour uses to store the
            // frame.
            mm.fflag = (msg[6] >> 2) & 1;
            // 17-bit raw latitude from 2 + 8 + 7 bits and 17-bit raw longitude from 1 + 8 + 8
            // bits.
            mm.raw_latitude = ((msg[6] & 3) << 15) | (msg[7] << 7) | (msg[8] >> 1);
            mm.raw_longitude = ((msg[8] & 1) << 16) | (msg[9] << 8) | msg[10];
        } else if (mm.metype == 19 && (mm.mesub == 1 || mm.mesub == 2)) {   // vitesse sol
            mm.ew_dir = (msg[5] >> 2) & 1;
            mm.ew_velocity = ((msg[5] & 3) << 8) | msg[6];
            mm.ns_dir = msg[7] >> 7;
            mm.ns_velocity = ((msg[7] & 0x7f) << 3) | (msg[8] >> 5);
            // Speeds carry an offset of 1, and a direction bit of 1 means west or south. With ew
            // 101 west and ns 101 north, the velocity is 141 and atan2(−100, 100) = −45° becomes
            // heading 315.
            int ew = (mm.ew_velocity - 1) * (mm.ew_dir == 1 ? -1 : 1);
            int ns = (mm.ns_velocity - 1) * (mm.ns_dir == 1 ? -1 : 1);
            mm.velocity = (int) Math.sqrt(ew * ew + ns * ns);
            double cap = Math.toDegrees(Math.atan2(ew, ns));
            mm.heading = (int) (cap < 0 ? cap + 360 : cap);
            mm.heading_is_valid = mm.velocity != 0 ? 1 : 0;
        }
        return mm;
    }

    // Met à jour l'avion de ce message dans la table (clé : adresse OACI)
    private void mettreAJour(modesMessage mm, long maintenant) {
        // The three address bytes form the 24-bit key used to match table entries.
        int addr = (mm.aa1 << 16) | (mm.aa2 << 8) | mm.aa3;
        synchronized (avions) {
            aircraft a = null;
            for (aircraft avion : avions)
                if (avion.addr == addr)
                    a = avion;
            if (a == null) {
                // Once the table is full, new addresses are ignored until older entries age out in
                // detecter.
                if (avions.size() >= DisplayActivity.MAX_AVION_DETECTED)
                    return;
                a = new aircraft();
                a.addr = addr;
                String.format("%06X", addr).getChars(0, 6, a.hexaddr, 0);
                avions.add(a);
            }
            // Any accepted message refreshes seen, which the ageing test in detecter compares
            // against AGE_MAX.
            a.seen = maintenant;
            a.messages++;

            if (mm.metype >= 1 && mm.metype <= 4) {
                System.arraycopy(mm.flight, 0, a.flight, 0, 8);
            } else if (mm.metype >= 9 && mm.metype <= 18) {
                a.altitude = mm.altitude;
                if (mm.fflag == 1) {
                    a.odd_cprlat = mm.raw_latitude;
                    a.odd_cprlon = mm.raw_longitude;
                    a.odd_cprtime = maintenant;
                } else {
                    a.even_cprlat = mm.raw_latitude;
                    a.even_cprlon = mm.raw_longitude;
                    a.even_cprtime = maintenant;
                }
                // Both formats must have been seen, which a non-zero time shows, and no more than
                // CPR_MAX_DELAY apart, before a position is computed.
                if (a.odd_cprtime != 0 && a.even_cprtime != 0 && Math.abs(a.even_cprtime - a.odd_cprtime) <= CPR_MAX_DELAY)
                    decoderCPR(a);
            } else if (mm.metype == 19 && (mm.mesub == 1 || mm.mesub == 2)) {
                a.speed = mm.velocity;
                a.track = mm.heading;
            }
        }
    }

    // Décodage CPR global d'une paire paire/impaire ; la trame la plus récente donne la position
    private static void decoderCPR(aircraft a) {
        // Dividing by 131072 (2^17) turns the 17-bit raw fields into fractions from 0 up to just
        // under 1.
        double lat0 = a.even_cprlat / 131072.0;
        double lat1 = a.odd_cprlat / 131072.0;
        double lon0 = a.even_cprlon / 131072.0;
        double lon1 = a.odd_cprlon / 131072.0;

        int j = (int) Math.floor(59 * lat0 - 60 * lat1 + 0.5);
        // Even frames use 60 latitude zones of 6° each, odd frames 59 zones of 360/59°.
        double rlat0 = 360.0 / 60 * (mod(j, 60) + lat0);
        double rlat1 = 360.0 / 59 * (mod(j, 59) + lat1);
        // Results of 270 or more lie in the southern hemisphere and become negative.
        if (rlat0 >= 270) rlat0 -= 360;
        if (rlat1 >= 270) rlat1 -= 360;
        // Leaves the previous lat and lon in place until a pair from one zone arrives.
        if (nl(rlat0) != nl(rlat1))
            return;                                                 // les deux trames sont dans des zones différentes

        // On equal times the even frame is used.
        boolean impaire = a.odd_cprtime > a.even_cprtime;
        double lat = impaire ? rlat1 : rlat0;
        int nl = nl(lat);
        // Longitude zones are nl for an even frame and nl − 1 for an odd one, never fewer than 1.
        int ni = Math.max(nl - (impaire ? 1 : 0), 1);
        int m = (int) Math.floor(lon0 * (nl - 1) - lon1 * nl + 0.5);
        double lon = 360.0 / ni * (mod(m, ni) + (impaire ? lon1 : lon0));
        // Wraps longitudes past 180 into the western range from −180 to 0.
        if (lon > 180) lon -= 360;
        a.lat = lat;
        a.lon = lon;
    }

    private static int mod(int a, int b) {
        // Remainder that is never negative: mod(−3, 60) = 57, where Java's % alone gives −3.
        return ((a % b) + b) % b;
    }

    // Nombre de zones de longitude à cette latitude
    private static int nl(double lat) {
        lat = Math.abs(lat);
        if (lat == 0) return 59;
        if (lat == 87) return 2;
        if (lat > 87) return 1;
        double a = 1 - Math.cos(Math.PI / 30);
        double b = Math.pow(Math.cos(Math.toRadians(lat)), 2);
        // Example at 45°: a ≈ 0.005478, b = 0.5, acos(0.98904) ≈ 0.1482, and 2π / 0.1482 ≈ 42.4
        // gives 42.
        return (int) Math.floor(2 * Math.PI / Math.acos(1 - a / b));
    }

    public int getNbAviondetected() {
        synchronized (avions) {
            return avions.size();
        }
    }

    // Copie de l'avion i : la table peut changer pendant que l'interface la lit
    public aircraft getAviondetected(int i) {
        // An index past the end gives a fresh empty aircraft instead of null.
        aircraft c = new aircraft();
        synchronized (avions) {
            if (i >= avions.size())
                return c;
            aircraft a = avions.get(i);
            // Arrays are cloned so later updates to the table do not show through the caller's
            // copy.
            c.hexaddr = a.hexaddr.clone();
            c.addr = a.addr;
            c.seen = a.seen;
            c.messages = a.messages;
            c.flight = a.flight.clone();
            c.altitude = a.altitude;
            c.speed = a.speed;
            c.track = a.track;
            c.odd_cprlat = a.odd_cprlat;
            c.odd_cprlon = a.odd_cprlon;
            c.even_cprlat = a.even_cprlat;
            c.even_cprlon = a.even_cprlon;
            c.lat = a.lat;
            c.lon = a.lon;
            c.odd_cprtime = a.odd_cprtime;
            c.even_cprtime = a.even_cprtime;
        }
        return c;
    }

    public boolean isRecording() {
        synchronized (verrouEnregistrement) {
            return bufferedOutputStream != null;
        }
    }

    public void startRecording(BufferedOutputStream bufferedOutputStream) {
        synchronized (verrouEnregistrement) {
            // Writes begin with the next packet that run receives.
            this.bufferedOutputStream = bufferedOutputStream;
        }
    }

    public void stopRecording() {
        synchronized (verrouEnregistrement) {
            if (bufferedOutputStream == null)
                return;
            try {
                // Closing under the lock flushes the buffered bytes, and run cannot write at the
                // same time.
                bufferedOutputStream.close();
            } catch (IOException e) {
                Log.e(LOGTAG, "stopRecording: " + e.getMessage());
            }
            bufferedOutputStream = null;
        }
    }
}
