package com.cylafen;

public class avionADSB {
    /**
     * Eight flight characters plus one extra slot, as in aircraft.
     */
    char[] flight = new char[9];      // Flight number
    int altitude;          // Altitude
    int speed;             // Velocity
    int track;             // Angle of flight
    double lat, lon;       // Coordinated decoded from CPR encoded data
    long seen;             // Time at which the last packet was received
}
