/*
 * Holds game-wide state in static fields (screen size, layout offsets, a bold small system font, a
 * shared Random and five sound players), along with static helpers that other classes call without
 * an instance. The canvas itself draws nothing; constructing it turns on full-screen mode and
 * records the measured screen size. releaseSounds frees each non-null player and clears its field,
 * while stopSounds only halts playback. decodeUtf8 turns downloaded bytes into text, and getField
 * pulls out one separator-delimited field, using findFieldStart and findFieldEnd to locate the
 * same 1-based field from its two ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
   /**
    * These are defaults that hold until a GameCanvas is constructed and overwrites them with the
    * measured size.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static int baseOffset = 14;
   public static int menuTextOffset = 0;
   public static int menuWidthExtra = 0;
   public static int textOffset = 0;
   public static int keyColor = -1;
   public static int maskKey = 0;
   public static int barOffset = 0;
   public static boolean lightEnabled = true;
   public static boolean framesSwapped = false;
   public static final Font font;
   public static Random random;
   public static SoundPlayer spellSound1;
   public static SoundPlayer spellSound2;
   public static SoundPlayer spellSound3;
   public static SoundPlayer deathSound;
   public static SoundPlayer music;

   public GameCanvas() {
      // Full-screen mode is set first so the sizes read next can include the area that the mode
      // frees.
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
   }

   public static final int mapKeyCode(int keyCode) {
      // Key code -11 is reported as -7; every other code passes through unchanged.
      if(keyCode == -11) {
         keyCode = -7;
      }

      return keyCode;
   }

   public final void releaseSounds() {
      if(spellSound1 != null) {
         spellSound1.release();
         // Nulling the field after release makes a later call skip this player and lets the
         // System.gc below reclaim it.
         spellSound1 = null;
      }

      if(spellSound2 != null) {
         spellSound2.release();
         spellSound2 = null;
      }

      if(spellSound3 != null) {
         spellSound3.release();
         spellSound3 = null;
      }

      if(deathSound != null) {
         deathSound.release();
         deathSound = null;
      }

      if(music != null) {
         music.release();
         music = null;
      }

      System.gc();
   }

   /**
    * Halts playback without releasing, so the players stay loaded for reuse.
    */
   public final void stopSounds() {
      if(music != null) {
         music.stopPlayback();
      }

      if(spellSound1 != null) {
         spellSound1.stopPlayback();
      }

      if(spellSound2 != null) {
         spellSound2.stopPlayback();
      }

      if(spellSound3 != null) {
         spellSound3.stopPlayback();
      }

      if(deathSound != null) {
         deathSound.stopPlayback();
      }

   }

   public void paint(Graphics graphics) {
   }

   public static final void returnToGame() {
      // Makes the game screen current again, for example when the player leaves the forum form.
      GameMidlet.display.setCurrent(GameMidlet.game);
   }

   // Decodes UTF-8 bytes; the first decoded character is dropped from the result.
   public static final String decodeUtf8(byte[] bytes, int offset, int length) {
      // Each decoded char consumes at least one byte, so the array cannot be overrun.
      char[] chars = new char[length * 2];
      int pos = 0;
      int count = 0;

      while(pos < length) {
         try {
            char ch;
            // A lead byte with the top bit clear is plain ASCII. With bit 5 also set, it is read
            // as a three-byte sequence; otherwise it is read as two bytes. For example, bytes E4
            // B8 AD give (4<<12)+(0x38<<6)+0x2D = 0x4E2D.
            if((bytes[offset + pos] & 128) != 0) {
               if((bytes[offset + pos] & 32) != 0) {
                  ch = (char)(((bytes[offset + pos] & 15) << 12) + ((bytes[offset + pos + 1] & 63) << 6) + (bytes[offset + pos + 2] & 63));
                  pos += 3;
               } else {
                  ch = (char)(((bytes[offset + pos] & 31) << 6) + (bytes[offset + pos + 1] & 63));
                  pos += 2;
               }
            } else {
               ch = (char)bytes[offset + pos];
               ++pos;
            }

            chars[count++] = ch;
         } catch (Exception e) {
            // Truncated sequence at the end of the data
            break;
         }
      }

      return new String(chars, 1, count - 1);
   }

   // Returns the 1-based field of text split by separator, or null if there is none.
   public static String getField(String text, int index, String separator) {
      int start;
      // An index below 1, or one past the number of fields the text holds, gives null rather than
      // an empty string.
      if((start = findFieldStart(text, index, separator)) == -1) {
         return null;
      } else {
         int end = findFieldEnd(text, index, separator);
         return new String(text.substring(start, end));
      }
   }

   public static int findFieldStart(String text, int index, String separator) {
      if(index < 1) {
         return -1;
      } else if(index == 1) {
         return 0;
      } else {
         // Each pass skips one separator. For "3|a|b" with index 3, it finds '|' at 1 and then at
         // 3, and returns 4.
         int from = 0;
         int field = 1;

         do {
            int found = text.indexOf(separator, from);
            ++field;
            if(found == -1) {
               return -1;
            }

            from = found + separator.length();
         } while(field != index);

         return from;
      }
   }

   public static int findFieldEnd(String text, int index, String separator) {
      if(index < 1) {
         return -1;
      } else {
         int field = 0;
         int from = 0;

         // Counts fields from the left and returns the position of the separator that ends the
         // requested field, or the text length for the last field. For "3|a|b" and index 3 that is
         // 5, so getField yields "b".
         while(true) {
            int found = text.indexOf(separator, from);
            ++field;
            if(found == -1) {
               return text.length();
            }

            if(field == index) {
               return found;
            }

            from = found + separator.length();
         }
      }
   }

   static {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      random = new Random();
   }
}
