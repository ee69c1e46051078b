package com.cylafen;

public class modesMessage {
    // Generic fields
    int errorbit;              // The bit that was corrected if we are using
                               // one error correction
    char[] msg = new char[14];        // Binary message.
    /**
     * msg holds up to 14 bytes, the 112 bits of a long message; a short one fills 7 bytes (56
     * bits), and msgbits tells which.
     */
    int msgtype;               // Downlink format #
    int crc;                   // Message CRC
    /**
     * crcok, phase_corrected and heading_is_valid are ints standing for true or false.
     */
    int crcok;                 // True if CRC was valid
    int aa1, aa2, aa3;                // ICAO Address bytes 1, 2 and 3
    int phase_corrected;       // True if phase correction was applied
    /**
     * Position needs an even and an odd frame paired, as kept in aircraft.
     */
    int fflag;                 // 1 = Odd, 0 = Even CPR message.
    int tflag;                 // UTC synchronized?

    // DF 11
    int ca;                    // Responder capabilities

    // DF 17
    int metype;                // Extended squitter message type
    int mesub;                 // Extended squitter message subtype
    int heading_is_valid;
    int heading;
    int aircraft_type;
    char[] flight = new char[9];      /* 8 chars flight number. */
    int fs;                    /* Flight status for DF4,5,21,25 */
    int dr;                    /* Request extraction of downlink request. */
    int um;                    /* Utility message. */
    int identity;              /* 13 bits identity (Squawk). */

    // Fields used by multiple message types
    int altitude, unit;
    int raw_latitude;          // Non decoded latitude
    int raw_longitude;         // Non decoded longitude
    /**
     * Velocities are a magnitude plus a direction bit; a signed component needs both.
     */
    int ew_dir;                // 0 = East, 1 = West.
    int ew_velocity;           // E/W velocity.
    int ns_dir;                // 0 = North, 1 = South.
    int ns_velocity;           // N/S velocity.
    int vert_rate_source;      // Vertical rate source.
    int vert_rate_sign;        // Vertical rate sign.
    int vert_rate;             // Vertical rate.
    int velocity;              // Computed from EW and NS velocity
    int msgbits;               // Number of bits in message
}
