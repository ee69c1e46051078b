/*
 * Declares what an IQ sample source must provide. A caller opens it with a Context and a Callback,
 * tunes frequency and sample rate within the limits it reports, and starts or stops sampling. Raw
 * byte packets come from getPacket and go back through returnPacket. They are decoded into a
 * SamplePacket by fillPacketIntoSamplePacket, or by mixPacketIntoSamplePacket, which also takes a
 * frequency shift.
 */
package com.cylafen;

import android.content.Context;

public interface IQSourceInterface {
	/**
	 * Receives the outcome of open: either the source is ready, or it failed with a message.
	 */
	public interface Callback {
		void onIQSourceReady(IQSourceInterface source);
		void onIQSourceError(IQSourceInterface source, final String message);
	};

    
    public abstract int getSampleRate ();

    public abstract int[] getSupportedSampleRates ();

    public abstract void setSampleRate (int sampleRate);

    public abstract void setFrequency (long frequency);

    public abstract long getFrequency ();
    public abstract long getMinFrequency ();
    public abstract long getMaxFrequency ();
    public abstract int getNextLowerOptimalSampleRate (int sampleRate);
    public abstract int getNextHigherOptimalSampleRate (int sampleRate);
    public abstract int getMaxSampleRate ();
    public abstract int getMinSampleRate ();

    public abstract void startSampling ();

    public abstract void stopSampling ();

    public abstract boolean open (Context context, IQSourceInterface.Callback callback);

    public abstract boolean close ();
    public abstract boolean isOpen ();

    public abstract byte[] getPacket (int packetSize);
    public abstract int getPacketSize ();
    public abstract void returnPacket (byte[] packet);

    public abstract int fillPacketIntoSamplePacket (byte[] packet, SamplePacket outPacket);
    public abstract int mixPacketIntoSamplePacket (byte[] packet, SamplePacket outPacket, long mFreqShift);



    public abstract String getName();

}
