/*
 * Stand-in (stub) for the RTL2832U driver app and its RTL-SDR dongle: a small rtl_tcp server on 127.0.0.1.
 *
 *   java stubs/RtlTcp.java FRAMES_FILE [PORT]      (port 1234 by default)
 *
 * It sends the rtl_tcp header, prints each command it receives, and streams unsigned 8-bit I/Q
 * paced at the sample rate the client set: noise around 127.5 and, while the frequency set is
 * 1,090 MHz, the Mode S frames of FRAMES_FILE (hex, one a line, 28 or 14 digits) modulated as
 * pulses, cycling through the file so that each frame comes about twice a second.
 */

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RtlTcp {
    static final long ADSB_FREQUENCY = 1090000000L;
    static volatile long frequency = 100000000L;
    static volatile int sampleRate = 2048000;

    public static void main(String[] args) throws IOException {
        List<String> frames = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            line = line.trim();
            if (line.matches("[0-9A-Fa-f]{28}|[0-9A-Fa-f]{14}"))
                frames.add(line);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1234;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("rtl_tcp stand-in on 127.0.0.1:" + port + " with " + frames.size() + " frames");
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("client connected");
                    serve(client, frames);
                } catch (IOException e) {
                    System.out.println("client gone: " + e.getMessage());
                }
            }
        }
    }

    static void serve(Socket client, List<String> frames) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
        out.writeBytes("RTL0");
        // The tuner type and gain count are fixed here, while real rtl_tcp reports those of the
        // attached dongle.
        out.writeInt(5);            // tuner type: R820T
        out.writeInt(29);           // tuner gain count
        out.flush();
        Thread commands = new Thread(() -> readCommands(client));
        commands.setDaemon(true);
        commands.start();

        Random random = new Random();
        int rate = sampleRate;
        long start = System.nanoTime();
        long sent = 0;              // samples sent at this rate
        long nextFrame = 0;         // sample at which the next frame starts
        int index = 0;
        while (true) {
            if (rate != sampleRate) {
                rate = sampleRate;
                start = System.nanoTime();
                sent = 0;
                nextFrame = 0;
            }
            long due = (long) ((System.nanoTime() - start) / 1e9 * rate);
            if (due - sent < rate / 100) {      // blocks of 10 ms at least, longer than a frame
                sleep(5);
                continue;
            }
            int n = (int) Math.min(due - sent, 65536);
            byte[] iq = new byte[2 * n];
            for (int i = 0; i < iq.length; i++)
                iq[i] = (byte) (124 + random.nextInt(8));
            double samplesPerMicro = rate / 1e6;
            int frameSamples = (int) Math.ceil(120 * samplesPerMicro);
            if (frequency != ADSB_FREQUENCY || frames.isEmpty())
                nextFrame = sent + n;
            while (nextFrame + frameSamples <= sent + n) {
                // a frame that did not fit in the last block starts this one
                modulate(iq, (int) Math.max(0, nextFrame - sent), frames.get(index), samplesPerMicro, random.nextDouble() * 2 * Math.PI);
                index = (index + 1) % frames.size();
                nextFrame = Math.max(nextFrame, sent) + rate / (2L * frames.size());
            }
            out.write(iq);
            out.flush();
            sent += n;
        }
    }

    // Preamble pulses at 0, 1.0, 3.5 and 4.5 µs, then one bit a µs: 1 = pulse in the first half
    static void modulate(byte[] iq, int first, String hex, double samplesPerMicro, double phase) {
        double[] preamble = {0, 1.0, 3.5, 4.5};
        for (double t : preamble)
            pulse(iq, first, t, samplesPerMicro, phase);
        for (int i = 0; i < 4 * hex.length(); i++) {
            int bit = (Character.digit(hex.charAt(i / 4), 16) >> (3 - i % 4)) & 1;
            pulse(iq, first, 8 + i + (bit == 1 ? 0 : 0.5), samplesPerMicro, phase);
        }
    }

    static void pulse(byte[] iq, int first, double micro, double samplesPerMicro, double phase) {
        int from = first + (int) Math.ceil(micro * samplesPerMicro);
        int to = first + (int) Math.ceil((micro + 0.5) * samplesPerMicro);
        for (int k = from; k < to && 2 * k + 1 < iq.length; k++) {
            iq[2 * k] = (byte) Math.round(127.5 + 100 * Math.cos(phase));
            iq[2 * k + 1] = (byte) Math.round(127.5 + 100 * Math.sin(phase));
        }
    }

    static void readCommands(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                int command = in.readUnsignedByte();
                long value = in.readInt() & 0xFFFFFFFFL;
                System.out.println("command 0x" + String.format("%02x", command) + " = " + value);
                // Only frequency (0x01) and sample rate (0x02) take effect in this stub; real
                // rtl_tcp also applies other commands, such as gain mode, gain and frequency
                // correction, which this stub only prints.
                if (command == 0x01)
                    frequency = value;
                else if (command == 0x02)
                    sampleRate = (int) value;
            }
        } catch (IOException e) {
            // client gone
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
