/*
 * The full-screen canvas that runs the game: it owns the loop thread, the current MenuScreen, a
 * bit mask of held keys, soft-key labels, language tables read from /lang.dat and word wrapping.
 * setScreen installs the first screen at once and queues later ones; setDisplay then shows the
 * canvas and starts run on its own thread. Each pass of run computes a capped frame time, merges
 * key bits into MenuScreen.keyStates, ticks the screen, repaints and waits for paint to finish,
 * swaps in any queued screen and sleeps out the frame. Key hooks set and clear pressedKeys bits,
 * and setMidlet ends the loop, which then tears down shared state and destroys the MIDlet.
 */
package engine;

import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TextWrapper extends GAMECANVAS implements Runnable {
   /**
    * Written under the instance lock by setScreen and taken by run once per pass.
    */
   private MenuScreen pendingScreen = null;
   /**
    * After the first screen, this changes only inside run, between frames.
    */
   public static MenuScreen currentScreen = null;
   public static TextWrapper instance = null;
   public static Display display = null;
   public static Thread gameThread = null;
   public static boolean running = false;
   /**
    * Parallel arrays with one slot per language, filled from the header of /lang.dat.
    */
   public static String[] langIds = null;
   public static String[] langTexts = null;
   public static String[] langNotes = null;
   public static String[] langExtras = null;
   /**
    * count + 1 byte positions in /lang.dat, one per UTF block that getLangTable can read.
    */
   private static int[] langOffsets = null;
   private static String leftSoftLabel = null;
   private static String rightSoftLabel = null;
   /**
    * Key bits built from key events; bits 2, 4, 32, 64 and 256 match GameCanvas UP, LEFT, RIGHT,
    * DOWN and FIRE, and higher bits mark keypad digits and soft keys.
    */
   public static int pressedKeys = 0;
   /**
    * -7937 is the complement of 0x1F00, so ANDing clears bits 256 to 4096: the platform's FIRE and
    * GAME_A to GAME_D states are dropped from getKeyStates, and those bits reach keyStates only
    * through pressedKeys.
    */
   public static int keyFilterMask = -7937;
   private long lastFpsTime = 0L;
   /**
    * Counts paints and is reset once more than a second has passed since lastFpsTime.
    */
   private int frameCount = 0;
   /**
    * True while paint is drawing; a paint call arriving meanwhile only clears repaintPending.
    */
   private boolean painting = false;
   private boolean firstPaint = true;
   /**
    * Only a paint that finds this true actually draws, so platform-driven repaints do not draw on
    * their own.
    */
   private boolean needsRepaint = false;
   /**
    * Set by the loop before it asks for a repaint and cleared by paint; the loop spins until paint
    * clears it.
    */
   private boolean repaintPending = false;
   /**
    * Makes the next pass repaint even when the screen is not active.
    */
   private boolean repaintRequested = false;
   MIDlet midlet = null;

   /**
    * Constructing a SoundPlayer here makes sure its shared instance exists before any sound is
    * played.
    */
   public TextWrapper() {
      super(false);
      this.setFullScreenMode(true);
      new SoundPlayer();
      clearSoftLabels();
      instance = this;
   }

   /**
    * A second call before the loop swaps replaces the queued screen, and the replaced one is never
    * shown.
    */
   public final synchronized void setScreen(MenuScreen screen) {
      if(currentScreen == null) {
         currentScreen = screen;
         currentScreen.onShow();
         System.gc();
      } else {
         this.pendingScreen = screen;
      }
   }

   /**
    * setScreen must be called first, since currentScreen is read here; the loop thread is started
    * only once.
    */
   public final void setDisplay(Display newDisplay) {
      display = newDisplay;
      display.setCurrent(this);
      if(gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }

      // The loop repaints only active screens or after a request, so an inactive screen gets its
      // first paint here.
      if(!currentScreen.active) {
         this.needsRepaint = true;
         this.repaint();
      }
   }

   /**
    * The file starts with a byte count, count + 1 ints of offsets and a UTF header of
    * '}'-separated fields, four per language. A header of eight fields fills two languages; any
    * total that is not a multiple of four leaves the arrays full of nulls.
    */
   public final void loadLanguageHeader() {
      try {
         try {
            DataInputStream stream;
            int count = (stream = new DataInputStream(this.getClass().getResourceAsStream("/lang.dat"))).readByte();
            langIds = new String[count];
            langTexts = new String[count];
            langNotes = new String[count];
            langExtras = new String[count];
            langOffsets = new int[count + 1];

            int index;
            for(index = 0; index < count + 1; ++index) {
               langOffsets[index] = stream.readInt();
            }

            String header = stream.readUTF();
            stream.close();
            index = 0;
            int start = 0;

            // entries are separated by '}'
            Vector parts;
            // Each found separator adds the text before it, so two separators in a row add an
            // empty field; when none is left indexOf returns -1 and the loop stops.
            for(parts = new Vector(); index != -1; ) {
               if((index = header.indexOf(125, start)) >= 0) {
                  parts.addElement(header.substring(start, index));
                  start = index + 1;
               }
            }

            // Text after the last '}' becomes a final field; a header ending in '}' adds no empty
            // one.
            if(start != header.length()) {
               parts.addElement(header.substring(start, header.length()));
            }

            // More than 4 * count fields overflows the arrays, and the error is logged by the
            // outer catch.
            if(parts.size() % 4 == 0) {
               for(int entry = 0; entry < parts.size(); entry += 4) {
                  langIds[entry / 4] = (String)parts.elementAt(entry);
                  langTexts[entry / 4] = (String)parts.elementAt(entry + 1);
                  langNotes[entry / 4] = (String)parts.elementAt(entry + 2);
                  langExtras[entry / 4] = (String)parts.elementAt(entry + 3);
               }
            }
         } catch (IOException ignored) {
         }

         System.gc();
      } catch (Throwable error) {
         ErrorLog.logError("Error in BFManager.readHeader()", error);
      }
   }

   /**
    * Reopens /lang.dat, skips to the offset for index and splits that one UTF block on '}'.
    * Returns null when index is out of range or reading fails, and 100 empty strings on any other
    * error.
    */
   public final String[] getLangTable(int index) {
      try {
         String[] table = null;
         if(index < langOffsets.length) {
            try {
               DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lang.dat"));

               // skip may move fewer bytes than asked, so it is repeated until the offset is
               // reached.
               for(long skipped = 0L; skipped < langOffsets[index]; skipped += stream.skip(langOffsets[index] - skipped)) {
               }

               String data = stream.readUTF();
               stream.close();
               int end = 0;
               int start = 0;

               Vector parts;
               for(parts = new Vector(); end != -1; ) {
                  if((end = data.indexOf(125, start)) >= 0) {
                     parts.addElement(data.substring(start, end));
                     start = end + 1;
                  }
               }

               if(start != data.length()) {
                  parts.addElement(data.substring(start, data.length()));
               }

               table = new String[parts.size()];
               parts.copyInto(table);
            } catch (IOException ignored) {
            }
         }

         System.gc();
         return table;
      } catch (Throwable error) {
         String[] empty = new String[100];

         for(int i = 0; i < empty.length; ++i) {
            empty[i] = "";
         }

         return empty;
      }
   }

   /**
    * Splits text into lines whose measured width fits maxWidth, measuring with MenuScreen.drawText
    * given a null Graphics. Words end at a space or at character 172, which also forces a line
    * break. Words wider than a line are cut into pieces, and empty text returns an empty array.
    */
   public static final String[] wrapText(String text, int maxWidth, boolean hasScrollBar) {
      int pos = 0;
      int end = 0;
      int lineWidth = 0;
      StringBuffer line = new StringBuffer();
      Vector lines = new Vector();
      // A scroll bar takes three margins, its own width and one more pixel from the usable width.
      if(hasScrollBar) {
         maxWidth -= 3 * MenuScreen.margin + MenuScreen.SCROLLBAR_WIDTH + 1;
      }

      // words end at a space or at the forced line break character (172)
      while(end != -1) {
         // The next word ends at the next space, or at the break character when that comes first
         // or no space remains.
         int breakIndex = text.indexOf(172, pos);
         if((end = text.indexOf(32, pos)) == -1 || breakIndex >= 0 && breakIndex < end) {
            end = breakIndex;
         }

         if(end >= 0) {
            if(pos != end) {
               String word = text.substring(pos, end);
               int wordWidth = MenuScreen.drawText(null, word, 0, 0, 0);
               // A word starting with '|' at the start of a line becomes a line of its own,
               // without wrapping.
               if(word.charAt(0) == '|' && line.length() == 0) {
                  lines.addElement(word);
                  pos = end + 1;
               } else if(lineWidth + wordWidth < maxWidth) {
                  line.append(word);
                  line.append(' ');
                  lineWidth += wordWidth + MenuScreen.spaceWidth;
                  pos = end + 1;
               } else {
                  if(line.length() > 0) {
                     if(line.charAt(line.length() - 1) == 32) {
                        line.deleteCharAt(line.length() - 1);
                     }

                     lines.addElement(line.toString());
                     line.setLength(0);
                  }

                  // cut words that are wider than a whole line
                  for(; wordWidth > maxWidth; wordWidth = MenuScreen.drawText(null, word, 0, 0, 0)) {
                     int percent = maxWidth * 100 / wordWidth;
                     int cut = word.length() * percent / 100 + 3;
                     int pieceWidth = wordWidth;
                     String piece = "";

                     while(pieceWidth > maxWidth) {
                        if(cut > word.length() - 1) {
                           cut = word.length() - 1;
                        }

                        piece = word.substring(0, cut);
                        if((pieceWidth = MenuScreen.drawText(null, piece, 0, 0, 0)) > maxWidth) {
                           --cut;
                        }
                     }

                     lines.addElement(piece);
                     word = word.substring(cut);
                  }

                  line.append(word);
                  line.append(' ');
                  // The leftover part of the word opens a new line, so the width restarts from it.
                  lineWidth = wordWidth + MenuScreen.spaceWidth;
                  pos = end + 1;
               }

               // A forced break flushes the line even when the word fitted.
               if(end == breakIndex) {
                  if(line.length() > 0) {
                     if(line.charAt(line.length() - 1) == 32) {
                        line.deleteCharAt(line.length() - 1);
                     }

                     lines.addElement(line.toString());
                     line.setLength(0);
                  }

                  lineWidth = 0;
                  pos = end + 1;
               }

               continue;
            }

            // An empty word means two delimiters in a row; a doubled space is skipped, while a
            // break character pushes the line so far and then an empty line.
            if(text.indexOf(32, pos) != pos) {
               if(text.indexOf(172, pos) == pos) {
                  lines.addElement(line.toString());
                  line.setLength(0);
               }

               lineWidth = 0;
               lines.addElement("");
            }

            pos = end + 1;
         }
      }

      // Text after the last delimiter is placed here; a fitting tail joins the current line,
      // otherwise that line is flushed and the tail is cut like any over-wide word.
      if(pos != text.length()) {
         String word = text.substring(pos, text.length());
         int wordWidth = MenuScreen.drawText(null, word, 0, 0, 0);
         if(lineWidth + wordWidth <= maxWidth) {
            line.append(word);
            if(line.length() > 0 && line.charAt(line.length() - 1) == 32) {
               line.deleteCharAt(line.length() - 1);
            }

            lines.addElement(line.toString());
         } else {
            if(line.length() > 0) {
               if(line.charAt(line.length() - 1) == 32) {
                  line.deleteCharAt(line.length() - 1);
               }

               lines.addElement(line.toString());
            }

            for(; wordWidth > maxWidth; wordWidth = MenuScreen.drawText(null, word, 0, 0, 0)) {
               int percent = maxWidth * 100 / wordWidth;
               int cut = word.length() * percent / 100 + 3;
               int pieceWidth = wordWidth;
               String piece = "";

               while(pieceWidth > maxWidth) {
                  if(cut > word.length() - 1) {
                     cut = word.length() - 1;
                  }

                  piece = word.substring(0, cut);
                  if((pieceWidth = MenuScreen.drawText(null, piece, 0, 0, 0)) > maxWidth) {
                     --cut;
                  }
               }

               lines.addElement(piece);
               word = word.substring(cut);
            }

            lines.addElement(word);
         }
      } else if(line.length() > 0) {
         if(line.charAt(line.length() - 1) == 32) {
            line.deleteCharAt(line.length() - 1);
         }

         lines.addElement(line.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Receives codes already translated by GAMECANVAS. Each press ORs bits into pressedKeys and
    * tells the screen which bits the key stands for; codes with no mapping send 0 and set nothing.
    * Errors are logged, not thrown.
    */
   public final void KEYPRESSED(int keyCode) {
      try {
         int action = 0;
         boolean useKeyCode = false;
         // Soft-key and fire codes skip getGameAction and are handled by their raw value.
         if(keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != -8) {
            try {
               action = this.getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
            }

            if(action != 0 && action != GAME_A && action != GAME_B && action != GAME_C && action != GAME_D) {
               switch(action) {
               case UP:
                  // A mapped action sets its direction bit and, when the code is the matching
                  // keypad digit, that digit's own bit too: 50 sets 2 | 131072.
                  pressedKeys |= 2 | (keyCode == 50?131072:0);
                  currentScreen.onKeyPressed(2, keyCode);
                  break;
               case LEFT:
                  pressedKeys |= 4 | (keyCode == 52?524288:0);
                  currentScreen.onKeyPressed(4, keyCode);
                  break;
               case RIGHT:
                  pressedKeys |= 32 | (keyCode == 54?2097152:0);
                  currentScreen.onKeyPressed(32, keyCode);
                  break;
               case DOWN:
                  pressedKeys |= 64 | (keyCode == 56?8388608:0);
                  currentScreen.onKeyPressed(64, keyCode);
                  break;
               case FIRE:
                  pressedKeys |= 256 | (keyCode == 53?1048576:0);
                  currentScreen.onKeyPressed(256, keyCode);
               }
            } else {
               useKeyCode = true;
            }
         } else {
            useKeyCode = true;
         }

         if(useKeyCode) {
            switch(keyCode) {
            case -8:
               pressedKeys |= 32768;
               currentScreen.onKeyPressed(32768, keyCode);
               break;
            case -7:
               pressedKeys |= 16384;
               currentScreen.onKeyPressed(16384, keyCode);
               break;
            case -6:
               pressedKeys |= 8192;
               currentScreen.onKeyPressed(8192, keyCode);
               break;
            case -5:
               pressedKeys |= 256;
               currentScreen.onKeyPressed(256, keyCode);
               break;
            // '#', '*' and '0' set a high bit plus a low bit: 35 sets 67110912, which is 67108864
            // | 2048, and only 2048 is passed to the screen.
            case 35:
               pressedKeys |= 67110912;
               currentScreen.onKeyPressed(2048, keyCode);
               break;
            case 42:
               pressedKeys |= 134218240;
               currentScreen.onKeyPressed(512, keyCode);
               break;
            case 48:
               pressedKeys |= 33555456;
               currentScreen.onKeyPressed(1024, keyCode);
               break;
            // Corner digits add two direction bits to their own bit: 49 sets 65542, which is 65536
            // | 4 | 2, and passes 6; 51, 55 and 57 do the same for up-right, down-left and
            // down-right.
            case 49:
               pressedKeys |= 65542;
               currentScreen.onKeyPressed(6, keyCode);
               break;
            case 50:
               pressedKeys |= 131074;
               currentScreen.onKeyPressed(2, keyCode);
               break;
            case 51:
               pressedKeys |= 262178;
               currentScreen.onKeyPressed(34, keyCode);
               break;
            case 52:
               pressedKeys |= 524292;
               currentScreen.onKeyPressed(4, keyCode);
               break;
            case 53:
               pressedKeys |= 1048832;
               currentScreen.onKeyPressed(256, keyCode);
               break;
            case 54:
               pressedKeys |= 2097184;
               currentScreen.onKeyPressed(32, keyCode);
               break;
            case 55:
               pressedKeys |= 4194372;
               currentScreen.onKeyPressed(68, keyCode);
               break;
            case 56:
               pressedKeys |= 8388672;
               currentScreen.onKeyPressed(64, keyCode);
               break;
            case 57:
               pressedKeys |= 16777312;
               currentScreen.onKeyPressed(96, keyCode);
               break;
            default:
               currentScreen.onKeyPressed(0, keyCode);
            }
         }

      } catch (Throwable error) {
         ErrorLog.logError("Error in BFManager.KEYPRESSED()", error);
      }
   }

   /**
    * Clears the bits that KEYPRESSED set for the same code, so press and release bits must be kept
    * in step.
    */
   public final void KEYRELEASED(int keyCode) {
      int action = 0;
      boolean useKeyCode = false;
      if(keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != -8) {
         try {
            action = this.getGameAction(keyCode);
         } catch (IllegalArgumentException ignored) {
         }

         if(action != 0 && action != GAME_A && action != GAME_B && action != GAME_C && action != GAME_D) {
            switch(action) {
            case UP:
               // Releasing an arrow clears only the direction bit and releasing the digit clears
               // both, so with '2' and the up arrow both held, letting go of either drops UP.
               pressedKeys &= (keyCode == 50?-131075:-3);
               break;
            case LEFT:
               pressedKeys &= (keyCode == 52?-524293:-5);
               break;
            case RIGHT:
               pressedKeys &= (keyCode == 54?-2097185:-33);
               break;
            case DOWN:
               pressedKeys &= (keyCode == 56?-8388673:-65);
               break;
            case FIRE:
               pressedKeys &= (keyCode == 53?-1048833:-257);
            }
         } else {
            useKeyCode = true;
         }
      } else {
         useKeyCode = true;
      }

      // A corner digit clears both direction bits on release, even if an arrow for one of them is
      // still held.
      if(useKeyCode) {
         switch(keyCode) {
         case -8:
            pressedKeys &= -32769;
            break;
         case -7:
            pressedKeys &= -16385;
            return;
         case -6:
            pressedKeys &= -8193;
            return;
         case -5:
            pressedKeys &= -257;
            return;
         case 35:
            pressedKeys &= -67110913;
            return;
         case 42:
            pressedKeys &= -134218241;
            return;
         case 48:
            pressedKeys &= -33555457;
            return;
         case 49:
            pressedKeys &= -65543;
            return;
         case 50:
            pressedKeys &= -131075;
            return;
         case 51:
            pressedKeys &= -262179;
            return;
         case 52:
            pressedKeys &= -524293;
            return;
         case 53:
            pressedKeys &= -1048833;
            return;
         case 54:
            pressedKeys &= -2097185;
            return;
         case 55:
            pressedKeys &= -4194373;
            return;
         case 56:
            pressedKeys &= -8388673;
            return;
         case 57:
            pressedKeys &= -16777313;
         default:
            return;
         }
      }

   }

   /**
    * Registers nothing with the platform. An OK command sets the label drawn bottom-left, a
    * CANCEL command the one drawn bottom-right, and other types are ignored.
    */
   public final void addCommand(Command command) {
      // Only the label is kept, and a later command of the same type replaces it.
      if(command.getCommandType() == Command.OK) {
         leftSoftLabel = command.getLabel();
      } else if(command.getCommandType() == Command.CANCEL) {
         rightSoftLabel = command.getLabel();
      }

   }

   /**
    * Clears by type alone, whichever command of that type is passed.
    */
   public final void removeCommand(Command command) {
      if(command.getCommandType() == Command.OK) {
         leftSoftLabel = null;
      } else if(command.getCommandType() == Command.CANCEL) {
         rightSoftLabel = null;
      }

   }

   public static void clearSoftLabels() {
      leftSoftLabel = null;
      rightSoftLabel = null;
   }

   public final void run() {
      try {
         // setMidlet clearing this flag is what ends the loop.
         running = true;

         while(running) {
            long now = System.currentTimeMillis();
            // Time since the last tick, capped at currentScreen.maxFrameTime. A negative value
            // after a clock jump also takes the cap.
            long frameTime = (int)(now - MenuScreen.lastTickTime + 1L);
            if(frameTime > currentScreen.maxFrameTime || frameTime < 0L) {
               frameTime = currentScreen.maxFrameTime;
            }

            MenuScreen.lastTickTime = now;
            MenuScreen.frameTime = frameTime;
            if(now - this.lastFpsTime > 1000L) {
               this.frameCount = 0;
               this.lastFpsTime = now;
            }

            // Platform key states, minus the filtered bits, are merged with event bits so keys
            // seen only as events still count.
            MenuScreen.keyStates = getKeyStates() & keyFilterMask | pressedKeys;
            currentScreen.onTick();
            // The loop blocks here until paint has run, or until running is cleared, so ticks and
            // paints never overlap.
            if(currentScreen.active || this.repaintRequested) {
               this.repaintRequested = false;
               this.needsRepaint = true;
               this.repaintPending = true;
               this.repaint();
               this.serviceRepaints();

               while((this.repaintPending || this.painting) && running) {
                  Thread.yield();
               }
            }

            // Swapped on the loop thread after the frame's paint, calling the old screen's onHide
            // before the new one's onShow. This pass yields instead of sleeping.
            // The queued screen is taken before the swap, so a setScreen call meanwhile stays
            // queued for the next pass.
            MenuScreen next;
            synchronized(this) {
               next = this.pendingScreen;
               this.pendingScreen = null;
            }

            if(next != null) {
               currentScreen.onHide();
               next.onShow();
               currentScreen = next;
               System.gc();
               if(!currentScreen.active) {
                  this.needsRepaint = true;
                  this.repaint();
               }

               Thread.yield();
            } else {
               long elapsed = System.currentTimeMillis() - now;
               // Sleeps out the rest of a frame lasting currentScreen.frameLength milliseconds.
               if(elapsed < currentScreen.frameLength) {
                  try {
                     Thread.sleep(currentScreen.frameLength - elapsed);
                  } catch (InterruptedException ignored) {
                  }
               } else {
                  Thread.yield();
               }
            }

            // Added after any swap, so the frame time counts toward the screen now current.
            currentScreen.currentTime += frameTime;
         }

         // After the loop ends, shared state is cleared so a later setDisplay would start a new
         // thread.
         currentScreen = this.pendingScreen = null;
         instance = null;
         display = null;
         gameThread = null;
         running = false;
         if(this.midlet != null) {
            this.midlet.notifyDestroyed();
            this.midlet = null;
         }

         System.gc();
      } catch (Throwable error) {
         ErrorLog.logError("Error in BFManager.run()", error);
      }

   }

   /**
    * The platform's paint callback. Drawing happens only after the loop set needsRepaint; other
    * calls just acknowledge, and one arriving with needsRepaint unset asks the loop to redraw on
    * its next pass.
    */
   public final void paint(Graphics graphics) {
      try {
         if(this.painting) {
            this.repaintPending = false;
            return;
         }

         if(!this.needsRepaint) {
            this.repaintPending = false;
            this.repaintRequested = true;
            return;
         }

         this.painting = true;
         this.needsRepaint = false;
         this.repaintPending = false;
         // Errors from the screen are swallowed after the first paint; the first one is skipped
         // while no screen is set.
         if(!this.firstPaint) {
            try {
               currentScreen.paint(graphics);
            } catch (Throwable ignored) {
            }
         } else if(currentScreen != null) {
            currentScreen.paint(graphics);
            this.firstPaint = false;
         }

         // The labels are anchored at BOTTOM | LEFT (36) and BOTTOM | RIGHT (40) on the same line.
         if(leftSoftLabel != null) {
            MenuScreen.drawText(graphics, leftSoftLabel, MenuScreen.margin, 208 - MenuScreen.margin + MenuScreen.bottomPadding, 36);
         }

         if(rightSoftLabel != null) {
            MenuScreen.drawText(graphics, rightSoftLabel, 176 - MenuScreen.margin, 208 - MenuScreen.margin + MenuScreen.bottomPadding, 40);
         }
      } catch (Throwable error) {
         ErrorLog.logError("Error in BFManager.paint()", error);
      }

      // painting is cleared even after an error, or the loop would wait forever.
      ++this.frameCount;
      this.painting = false;
   }

   public final void requestRepaint() {
      this.repaintRequested = true;
   }

   /**
    * Held-key bits are dropped whenever the canvas is shown or hidden, so no key stays held across
    * it.
    */
   public final void showNotify() {
      pressedKeys = 0;
      if(currentScreen != null) {
         currentScreen.onResume();
         this.requestRepaint();
      }

   }

   public final void hideNotify() {
      pressedKeys = 0;
      if(currentScreen != null) {
         currentScreen.onPause();
      }

   }

   /**
    * The loop exits after its current pass, tears down shared state and calls notifyDestroyed on
    * this MIDlet.
    */
   public final void setMidlet(MIDlet newMidlet) {
      this.midlet = newMidlet;
      running = false;
   }
}
