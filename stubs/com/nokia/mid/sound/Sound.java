/*
 * Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves. The
 * speaker is the device: this plays nothing and keeps what it is asked, so that the game's sound
 * rules can be seen.
 */
package com.nokia.mid.sound;

public class Sound {

  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 0;
  private static final int SOUND_STOPPED = 1;

  /** Gain last set, 0 to 255. */
  public int gain;
  /** Loop count of the last play: 0 repeats without end. */
  public int loops;
  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type) {
  }

  public void play(int loop) {
    loops = loop;
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }

  public int getState() {
    return state;
  }
}
