/*
 * Checks menu rules through key presses on the running game: wrap-around, a main menu that ignores
 * Soft Right, the sound check box and the difficulty slider. It also calls the text wrapper and
 * the canvas key translation directly; those need only Game.start, not the main menu.
 */
package racer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrivia.fullscreen.game.GAMECANVAS;

import engine.MenuScreen;
import engine.TextWrapper;

import java.util.Vector;

import org.junit.Test;

public class MenuRulesTest {
   @Test
   public void menusWrapAroundHoldSlidersInOneToFiveToggleCheckBoxesAndCancelOnlyWhereAllowed() {
      Game.mainMenu();
      Game.choose(0);
      Game.waitForState(7, LevelMenu.class);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
      // Up from the first entry wraps to the last, index 6 of seven, and Down wraps back to 0.
      assertEquals(0, Game.menu().selectedIndex);
      Game.press(Game.UP);
      assertEquals(6, Game.menu().selectedIndex);
      Game.press(Game.DOWN);
      assertEquals(0, Game.menu().selectedIndex);
      // The main menu does not cancel: it stays ready, in phase 1.
      Game.press(Game.SOFT_RIGHT);
      assertEquals(1, Game.menu().phase);

      Game.choose(3);
      Game.waitForState(5, ScrollMenu.class);
      boolean sound = RacerMain.soundEnabled;
      // Two Selects toggle the sound check box twice, so it ends where it began, and values[0]
      // mirrors the flag as 1 or 0.
      Game.press(Game.SELECT);
      Game.press(Game.SELECT);
      assertEquals(sound, RacerMain.soundEnabled);
      assertEquals(sound ? 1 : 0, Game.menu().values[0]);
      Game.press(Game.DOWN);
      // Six presses are more than the slider's range, so the difficulty ends at 5 going right and
      // at 1 going left, whatever it was before.
      for(int i = 0; i < 6; ++i) {
         Game.press(Game.RIGHT);
      }
      assertEquals(5, Game.menu().values[1]);
      assertEquals(5, RacerMain.difficulty);
      for(int i = 0; i < 6; ++i) {
         Game.press(Game.LEFT);
      }
      assertEquals(1, Game.menu().values[1]);
      assertEquals(1, RacerMain.difficulty);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
   }

   @Test
   public void wrapTextBreaksAtSpacesAndForcedBreaksAndCutsLongWords() {
      Game.start();
      assertArrayEquals(new String[]{"ab", "cd"}, TextWrapper.wrapText("ab\u00accd", 176, false));
      assertArrayEquals(new String[]{"|8", "Racer2"}, TextWrapper.wrapText("|8\u00acRacer2", 176, false));
      assertArrayEquals(new String[]{"|8", "Racer2"}, TextWrapper.wrapText("|8 Racer2", 176, false));
      // At 60 pixels, each line fits its width, and joining the lines with single spaces gives
      // back the input, so no word is lost.
      String[] lines = TextWrapper.wrapText("one two three four five six seven eight", 60, false);
      StringBuffer words = new StringBuffer();
      for(int i = 0; i < lines.length; ++i) {
         assertTrue(MenuScreen.drawText(null, lines[i], 0, 0, 0) <= 60);
         words.append(i > 0 ? " " : "").append(lines[i]);
      }
      assertTrue(lines.length > 2);
      assertEquals("one two three four five six seven eight", words.toString());
      // A 52-letter word with no spaces is cut into pieces that each fit 60 pixels and join back
      // to the word.
      String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
      lines = TextWrapper.wrapText(word, 60, false);
      StringBuffer joined = new StringBuffer();
      for(int i = 0; i < lines.length; ++i) {
         assertTrue(MenuScreen.drawText(null, lines[i], 0, 0, 0) <= 60);
         joined.append(lines[i]);
      }
      assertTrue(lines.length > 2);
      assertEquals(word, joined.toString());
   }

   @Test
   public void gameCanvasTranslatesMotorolaKeyCodesAndMapsGameActions() {
      Game.start();
      final Vector codes = new Vector();
      GAMECANVAS canvas = new GAMECANVAS(false) {
         public void KEYPRESSED(int keyCode) {
            codes.addElement(new Integer(keyCode));
         }

         public void KEYRELEASED(int keyCode) {
            codes.addElement(new Integer(keyCode));
         }
      };
      // Sent and translated codes pair up by index: -6 becomes -2, -20 becomes -5, 21 becomes -6,
      // and 42 passes through. Both the press and the release callback must receive the translated
      // code.
      int[] sent = {-1, -6, -2, -5, -20, -21, -22, 21, 42};
      int[] translated = {-1, -2, -3, -4, -5, -6, -7, -6, 42};
      for(int i = 0; i < sent.length; ++i) {
         codes.removeAllElements();
         canvas.keyPressed(sent[i]);
         canvas.keyReleased(sent[i]);
         assertEquals(new Integer(translated[i]), codes.elementAt(0));
         assertEquals(new Integer(translated[i]), codes.elementAt(1));
      }
      // Arrow codes and the digits 2, 8, 4, 6 and 5 map to the MIDP game actions UP 1, DOWN 6,
      // LEFT 2, RIGHT 5 and FIRE 8. Code 42 and code -6 map to no action.
      int[] keys = {-1, 50, -2, 56, -3, 52, -4, 54, -5, 53, 42, -6};
      int[] actions = {1, 1, 6, 6, 2, 2, 5, 5, 8, 8, 0, 0};
      for(int i = 0; i < keys.length; ++i) {
         assertEquals(actions[i], canvas.getGameAction(keys[i]));
      }
   }
}
