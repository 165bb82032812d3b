package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, the phone's sound device: it makes no sound and
 * only keeps the state and gain the game reads back. State 0 is playing, 1 stopped.
 */
public class Sound
{
    private int state = 1;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
