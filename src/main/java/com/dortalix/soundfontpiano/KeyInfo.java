/*
 * Lists the twelve notes of an octave in rising order from NOTE_C to NOTE_B, and maps each one to
 * its semitone offset above NOTE_C.
 */
package com.dortalix.soundfontpiano;

/**
 * Identifies a note within an octave.
 *
 */
public enum KeyInfo {
    NOTE_C,
    NOTE_Cd,
    NOTE_D,
    NOTE_Dd,
    NOTE_E,
    NOTE_F,
    NOTE_Fd,
    NOTE_G,
    NOTE_Gd,
    NOTE_A,
    NOTE_Ad,
    NOTE_B;

    /**
     * Returns 0 to 11, which is the same as each constant's ordinal() because the constants are
     * declared in semitone order; a null argument makes the switch throw NullPointerException.
     */
    public static int semitoneOf(KeyInfo n) {
        switch(n) {
            case NOTE_C: return 0;
            case NOTE_Cd: return 1;
            case NOTE_D: return 2;
            case NOTE_Dd: return 3;
            case NOTE_E: return 4;
            case NOTE_F: return 5;
            case NOTE_Fd: return 6;
            case NOTE_G: return 7;
            case NOTE_Gd: return 8;
            case NOTE_A: return 9;
            case NOTE_Ad: return 10;
            case NOTE_B: return 11;
            default: return 0;
        }
    }
}
