package com.cylafen;

/**
 * Paquet d'échantillons complexes (I/Q en flottants) rempli par une source à partir des octets bruts.
 */
public class SamplePacket {
    /**
     * re and im always have the same length, so capacity() reads re only, and setSize clamps to
     * it.
     */
    private final float[] re;
    private final float[] im;
    private int size = 0;

    public SamplePacket(int capacity) {
        re = new float[capacity];
        im = new float[capacity];
    }

    public float[] re() { return re; }

    public float[] im() { return im; }

    public int capacity() { return re.length; }

    public int size() { return size; }

    public void setSize(int size) { this.size = Math.min(size, re.length); }
}
