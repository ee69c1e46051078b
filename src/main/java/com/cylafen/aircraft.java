package com.cylafen;

public class aircraft {
    /**
     * Room for the six hex digits of a 24-bit ICAO address plus one extra slot.
     */
    char[] hexaddr = new char[7];   // Hex ICAO address
    int addr;              // ICAO address
    long seen;             // Time at which the last packet was received
    long messages;         // Number of Messages from this plane received

    char[] flight = new char[9];      // Flight number
    int altitude;          // Altitude
    int speed;             // Velocity computed from EW and NS components
    int track;             // Angle of flight
    // Raw CPR encoded coordinates from the last odd and even messages
    int odd_cprlat;
    int odd_cprlon;
    int even_cprlat;
    int even_cprlon;
    double lat, lon;       // Coordinated decoded from CPR encoded data
    /**
     * Arrival times of the last odd and even CPR frames; global decoding needs one of each.
     */
    long odd_cprtime;
    long even_cprtime;
}
