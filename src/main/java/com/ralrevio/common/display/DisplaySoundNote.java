package com.ralrevio.common.display;

/**
 * Musical notes of a sound's tones, written as a letter, an optional '#' or 'b' and an octave,
 * e.g. "A4" (440 Hz) or "C#5". A note is its MIDI number; -1 is no note.
 */
public abstract class DisplaySoundNote {

  public static final int NONE = -1;

  private static final int[] LETTER_SEMITONES = { 9, 11, 0, 2, 4, 5, 7 }; // A B C D E F G

  /**
   * @return the note, or NONE if the string is not a note name
   */
  public static int fromString(String s) {
    if (s == null || s.length() < 2) return NONE;
    final char letter = Character.toUpperCase(s.charAt(0));
    if (letter < 'A' || letter > 'G') return NONE;
    int semitone = LETTER_SEMITONES[letter - 'A'];
    int i = 1;
    if (s.charAt(i) == '#') {
      semitone++;
      i++;
    } else if (s.charAt(i) == 'b') {
      semitone--;
      i++;
    }
    final int octave;
    try {
      octave = Integer.parseInt(s.substring(i));
    } catch (NumberFormatException e) {
      return NONE;
    }
    if (octave < 0 || octave > 9) return NONE;
    return (octave + 1) * 12 + semitone;
  }

  /**
   * @return the note's frequency in Hz (equal temperament, A4 = 440 Hz), 0 for NONE
   */
  public static double getFreq(int note) {
    if (note == NONE) return 0;
    return 440.0 * Math.pow(2, (note - 69) / 12.0);
  }

}
