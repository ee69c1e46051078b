/*
 * Connects to an rtl_tcp server over TCP, keeps the tuner settings the caller asked for, and turns
 * the server's byte stream into fixed-size packets and then float I/Q samples. open starts a
 * background thread that runs connect: it retries the socket, checks the 12-byte header, and only
 * then marks the source open and replays the stored frequency, sample rate and gain settings.
 * Until then each setter only records its value, because sendCommand returns early while open is
 * false. getPacket needs both open and startSampling; on a timeout it returns null and resumes the
 * same partly filled buffer on the next call. mixPacketIntoSamplePacket carries its phase in
 * mixPhase, so consecutive packets join without a phase jump.
 */
package com.cylafen;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;

/* ===========================================================================
    Classe      : RtlsdrSource

    Source I/Q lue sur le serveur rtl_tcp que lance le pilote RTL2832U
    (dongle RTL-SDR) : entête de 12 octets, commandes de 5 octets, puis flux
    d'échantillons I/Q non signés sur 8 bits.
   =========================================================================== */

public class RtlsdrSource implements IQSourceInterface {

    static final private String LOGTAG = "RtlsdrSource";

    static private final int CMD_FREQUENCY = 0x01;
    static private final int CMD_SAMPLE_RATE = 0x02;
    static private final int CMD_GAIN_MODE = 0x03;
    static private final int CMD_AGC = 0x08;

    /**
     * Kept in ascending order: the min and max getters read the two ends, and the next-higher and
     * next-lower searches walk it from each end.
     */
    static private final int[] SAMPLE_RATES = {250000, 1024000, 1536000, 1792000, 1920000, 2000000, 2048000, 2400000, 2560000, 2880000, 3200000};
    static private final long MIN_FREQUENCY = 24000000L;       // tuner R820T
    static private final long MAX_FREQUENCY = 1766000000L;

    /**
     * Worst case before giving up is 10 connect timeouts of 500 ms plus 9 sleeps of 500 ms, about
     * 9.5 s.
     */
    static private final int CONNECT_ATTEMPTS = 10;            // le pilote a besoin d'un moment pour démarrer son serveur
    static private final int CONNECT_DELAY = 500;              // ms entre deux essais
    static private final int HEADER_TIMEOUT = 2000;            // ms
    /**
     * A short socket timeout makes read in getPacket wake every 50 ms to check the PACKET_WAIT
     * deadline, so a silent stream costs about four timeouts per call.
     */
    static private final int READ_TIMEOUT = 50;                // ms
    static private final int PACKET_WAIT = 200;                // ms d'attente d'un paquet
    /**
     * Bounds how many buffers returnPacket can hold for reuse; offers beyond 20 are dropped.
     */
    static private final int QUEUE_SIZE = 20;

    private final String ipAddress;
    private final int port;
    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Volatile because connect sets these flags on its own thread while getPacket and the setters
     * read them from other threads.
     */
    private volatile boolean open = false;
    private volatile boolean sampling = false;

    /**
     * Last requested settings, kept while closed so connect can send them once the header has been
     * checked; zero or false until set.
     */
    private long frequency = 0;
    private int sampleRate = 0;
    private boolean manualGain = false;
    private boolean automaticGainControl = false;

    private int packetSize = 16384;
    /**
     * packet and lu survive a getPacket call that times out, so bytes already read are kept and
     * the packet is completed on a later call.
     */
    private byte[] packet = null;                               // paquet en cours de lecture
    private int lu = 0;                                         // octets déjà lus dans ce paquet
    private final ArrayBlockingQueue<byte[]> returnQueue = new ArrayBlockingQueue<byte[]>(QUEUE_SIZE);
    /**
     * Running mixer phase in radians, carried from one mixPacketIntoSamplePacket call to the next.
     */
    private double mixPhase = 0;

    public RtlsdrSource(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    // Connexion en arrière-plan : le résultat revient par le callback
    @Override
    public boolean open(Context context, final Callback callback) {
        // connect can block for seconds, so it runs on a new thread, and the callback is invoked
        // on that thread, not on the caller's.
        new Thread(new Runnable() {
            public void run() {
                String erreur = connect();
                if (erreur == null)
                    callback.onIQSourceReady(RtlsdrSource.this);
                else
                    callback.onIQSourceError(RtlsdrSource.this, erreur);
            }
        }).start();
        // Always true at once; success or failure arrives only through the callback.
        return true;
    }

    // Renvoie null si la poignée de main a réussi, sinon la raison de l'échec
    private String connect() {
        Socket s = null;
        // The loop ends as soon as a connect succeeds and s stays non-null; essai counts attempts,
        // starting at 1.
        for (int essai = 1; s == null; essai++) {
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(ipAddress, port), CONNECT_DELAY);
            } catch (IOException e) {
                // Resetting to null keeps the loop going for the next attempt.
                s = null;
                if (essai >= CONNECT_ATTEMPTS)
                    return "cannot connect to rtl_tcp at " + ipAddress + ":" + port;
                try {
                    Thread.sleep(CONNECT_DELAY);
                } catch (InterruptedException ie) {
                    return "interrupted";
                }
            }
        }
        try {
            socket = s;
            // If the server stays silent for 2 s, readFully throws a SocketTimeoutException, an
            // IOException, which lands in the catch below.
            socket.setSoTimeout(HEADER_TIMEOUT);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            byte[] header = new byte[12];
            // readFully blocks until all 12 bytes arrive, or throws if the stream ends first;
            // either failure goes to the catch.
            new DataInputStream(inputStream).readFully(header);
            // Only the first four bytes are checked; the other eight header bytes are read and
            // then ignored.
            if (header[0] != 'R' || header[1] != 'T' || header[2] != 'L' || header[3] != '0') {
                socket.close();
                return "not an rtl_tcp server";
            }
            // After the header, reads switch to the 50 ms timeout that getPacket relies on.
            socket.setSoTimeout(READ_TIMEOUT);
            // Must be set before the setters, since sendCommand drops commands while open is
            // false; the stored values go out as frequency, sample rate, gain mode, then AGC.
            open = true;                    // les réglages gardés partent maintenant
            setFrequency(frequency);
            setSampleRate(sampleRate);
            setManualGain(manualGain);
            setAutomaticGainControl(automaticGainControl);
            return null;
        } catch (IOException e) {
            // close clears open and closes the socket, so isOpen reports the failure too.
            close();
            return "no rtl_tcp header: " + e.getMessage();
        }
    }

    // Commande rtl_tcp : un octet de commande et un entier de 32 bits big-endian
    private synchronized void sendCommand(int command, long value) {
        // The value is already stored by the setter, so nothing is lost while closed.
        if (!open)
            return;         // la valeur sera envoyée à l'ouverture
        try {
            // Example: frequency 1090000000 is 0x40F81480, so the bytes are 01 40 F8 14 80; the
            // byte casts drop any bits above 32.
            outputStream.write(new byte[]{(byte) command, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
            outputStream.flush();
        } catch (IOException e) {
            // A failed write is only logged; the setter's stored value stays as if it had been
            // sent.
            Log.e(LOGTAG, "sendCommand: " + e.getMessage());
        }
    }

    @Override
    public boolean close() {
        // Cleared before the socket closes, so later sendCommand and getPacket calls return at
        // once.
        open = false;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.e(LOGTAG, "close: " + e.getMessage());
        }
        return true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public String getName() {
        return "RTL-SDR";
    }

    public void setManualGain(boolean manualGain) {
        this.manualGain = manualGain;
        // 1 selects manual gain, 0 returns to automatic.
        sendCommand(CMD_GAIN_MODE, manualGain ? 1 : 0);
    }

    public void setAutomaticGainControl(boolean automaticGainControl) {
        this.automaticGainControl = automaticGainControl;
        sendCommand(CMD_AGC, automaticGainControl ? 1 : 0);
    }

    @Override
    public void setFrequency(long frequency) {
        this.frequency = frequency;
        // No range check here against getMinFrequency or getMaxFrequency; the value goes to the
        // server as given.
        sendCommand(CMD_FREQUENCY, frequency);
    }

    @Override
    public long getFrequency() {
        return frequency;
    }

    @Override
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        sendCommand(CMD_SAMPLE_RATE, sampleRate);
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return SAMPLE_RATES;
    }

    @Override
    public int getMaxSampleRate() {
        return SAMPLE_RATES[SAMPLE_RATES.length - 1];
    }

    @Override
    public int getMinSampleRate() {
        return SAMPLE_RATES[0];
    }

    @Override
    public int getNextHigherOptimalSampleRate(int sampleRate) {
        // First listed rate strictly above the argument: 2000000 gives 2048000; anything at or
        // above 3200000 gives the maximum.
        for (int rate : SAMPLE_RATES)
            if (rate > sampleRate)
                return rate;
        return getMaxSampleRate();
    }

    @Override
    public int getNextLowerOptimalSampleRate(int sampleRate) {
        // First rate strictly below, scanning down: 2000000 gives 1920000; anything at or below
        // 250000 gives the minimum.
        for (int i = SAMPLE_RATES.length - 1; i >= 0; i--)
            if (SAMPLE_RATES[i] < sampleRate)
                return SAMPLE_RATES[i];
        return getMinSampleRate();
    }

    @Override
    public long getMinFrequency() {
        return MIN_FREQUENCY;
    }

    @Override
    public long getMaxFrequency() {
        return MAX_FREQUENCY;
    }

    @Override
    public void startSampling() {
        // Only gates getPacket; no command is sent to the server.
        sampling = true;
    }

    @Override
    public void stopSampling() {
        sampling = false;
    }

    // Lit le prochain paquet sur le flux ; un paquet commencé est gardé d'un appel à l'autre
    @Override
    public byte[] getPacket(int packetSize) {
        if (!sampling || !open)
            return null;
        // Remembered so getPacketSize reports the size last asked for.
        this.packetSize = packetSize;
        if (packet == null) {
            // poll does not block; a recycled buffer is used only if its length matches, otherwise
            // a new one is allocated.
            packet = returnQueue.poll();
            if (packet == null || packet.length != packetSize)
                packet = new byte[packetSize];
        }
        // The 200 ms deadline covers this call only; a packet can take several calls to fill.
        long limite = System.currentTimeMillis() + PACKET_WAIT;
        try {
            while (lu < packet.length) {
                try {
                    // Partial reads are common, so lu accumulates until the buffer is full.
                    int n = inputStream.read(packet, lu, packet.length - lu);
                    // A negative count means the server closed the stream; it is handled like any
                    // other I/O error.
                    if (n < 0)
                        throw new IOException("end of stream");
                    lu += n;
                } catch (SocketTimeoutException e) {
                    // A timeout before the deadline just retries. After it, the call returns null
                    // and keeps packet and lu for the next call.
                    if (System.currentTimeMillis() >= limite)
                        return null;
                }
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "getPacket: " + e.getMessage());
            // Closing makes isOpen false, which lets a caller tell a lost connection from a plain
            // timeout; both return null.
            close();
            return null;
        }
        // State is reset so the next call starts a new packet.
        byte[] complet = packet;
        packet = null;
        lu = 0;
        return complet;
    }

    @Override
    public int getPacketSize() {
        return packetSize;
    }

    @Override
    public void returnPacket(byte[] packet) {
        // offer does not block; when 20 buffers are already queued the packet is simply dropped.
        returnQueue.offer(packet);
    }

    // I/Q non signés sur 8 bits (zéro à 127,5) vers des flottants entre -1 et 1
    @Override
    public int fillPacketIntoSamplePacket(byte[] packet, SamplePacket outPacket) {
        int n = Math.min(packet.length / 2, outPacket.capacity());
        float[] re = outPacket.re();
        float[] im = outPacket.im();
        for (int i = 0; i < n; i++) {
            // Example: byte 255 maps to 1.0, byte 0 to -1.0, and byte 128 to about 0.0039.
            re[i] = ((packet[2 * i] & 0xff) - 127.5f) / 127.5f;
            im[i] = ((packet[2 * i + 1] & 0xff) - 127.5f) / 127.5f;
        }
        outPacket.setSize(n);
        return n;
    }

    // Comme fillPacketIntoSamplePacket, puis décale le signal de mFreqShift Hz (phase continue d'un paquet à l'autre)
    @Override
    public int mixPacketIntoSamplePacket(byte[] packet, SamplePacket outPacket, long mFreqShift) {
        int n = fillPacketIntoSamplePacket(packet, outPacket);
        float[] re = outPacket.re();
        float[] im = outPacket.im();
        // Phase step in radians per sample. A shift of 100000 Hz at 2000000 samples/s gives
        // 2π·0.05, about 0.314 rad per sample.
        double pas = 2 * Math.PI * mFreqShift / sampleRate;
        for (int i = 0; i < n; i++) {
            float c = (float) Math.cos(mixPhase);
            float s = (float) Math.sin(mixPhase);
            // Complex multiply by cos + j·sin of the phase. r holds the new real part, because
            // re[i] is still needed to compute im[i].
            float r = re[i] * c - im[i] * s;
            im[i] = re[i] * s + im[i] * c;
            re[i] = r;
            mixPhase += pas;
        }
        // Wrapping keeps the phase small so cos and sin stay accurate; with a negative shift,
        // Java's % keeps the value in the range -2π to 0.
        mixPhase %= 2 * Math.PI;
        return n;
    }
}
