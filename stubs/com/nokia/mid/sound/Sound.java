package com.nokia.mid.sound;

/**
 * Stand-in for the handset's tone player of the Nokia UI API, which no registry serves. It plays
 * nothing; the game's tunes are empty placeholders.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }
}
