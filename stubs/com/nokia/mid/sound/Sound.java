package com.nokia.mid.sound;

/**
 * Stand-in for the handset's tone player of the Nokia UI API, which no registry serves. It keeps
 * the tune it is given and plays nothing; the game's tunes are empty placeholders.
 */
public class Sound {
    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
    }
}
