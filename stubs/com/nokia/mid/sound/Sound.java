/*
 * Stand-in for the Nokia UI API's Sound, the phone's speaker, which no package registry serves: it
 * keeps its gain and whether it plays, and makes no audio.
 */
package com.nokia.mid.sound;

public class Sound {
    int gain;
    boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
