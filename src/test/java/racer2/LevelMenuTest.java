/*
 * Opens the level menu from the main menu and browses it with Left and Right. It backs out with
 * Soft Right, then reopens the menu and starts level 2 with Select.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.TextWrapper;

import org.junit.Test;

public class LevelMenuTest {
   /**
    * Waits for the menu to settle again in state 7 after the key, then checks the level and paints
    * the screen.
    */
   private static void browse(int key, int level) {
      Game.press(key);
      Game.waitForState(7, LevelMenu.class);
      assertEquals(level, LevelMenu.level);
      Game.paint(TextWrapper.currentScreen);
   }

   @Test
   public void levelMenuBrowsesTheSixLevelsStartsOneAndGoesBack() {
      Game.mainMenu();
      Game.choose(0);
      Game.waitForState(7, LevelMenu.class);
      assertEquals(0, LevelMenu.level);
      Game.paint(TextWrapper.currentScreen);
      // From level 0, Left wraps round to 5 and Right wraps back to 0.
      browse(Game.LEFT, 5);
      browse(Game.RIGHT, 0);
      browse(Game.RIGHT, 1);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);

      Game.choose(0);
      Game.waitForState(7, LevelMenu.class);
      // After reopening, one Right gives level 1, so the menu starts at level 0 again.
      browse(Game.RIGHT, 1);
      browse(Game.RIGHT, 2);
      // Level 2 gives a race of four cars and eight laps, in gameState 1.
      Game.press(Game.SELECT);
      Game.waitForState(11, RaceCanvas.class);
      RaceCanvas race = (RaceCanvas)TextWrapper.currentScreen;
      assertEquals(2, RacerMain.levelIndex);
      assertEquals(4, race.cars.length);
      assertEquals(8, race.totalLaps);
      assertTrue(race.gameState == 1);
   }
}
