/*
 * Drives whole levels through the screens the player sees. startLevel goes from the main menu
 * through the level menu into a race; each test then paints, presses keys and ticks the held race
 * screen, and after Game.release waits for the screen that follows. The states passed to
 * waitForState are the app's own: 7 is the level menu, 11 a race, 4 the main menu and 20 the pause
 * menu.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.TextWrapper;

import org.junit.Test;

public class RaceTest {
   /**
    * Picks the first main menu entry, then presses RIGHT until the level menu shows the wanted
    * level; that level must be reachable this way, or the loop never ends.
    */
   private static RaceCanvas startLevel(int level) {
      Game.mainMenu();
      Game.choose(0);
      Game.waitForState(7, LevelMenu.class);
      while(LevelMenu.level != level) {
         Game.press(Game.RIGHT);
         Game.waitForState(7, LevelMenu.class);
      }
      Game.press(Game.SELECT);
      Game.waitForState(11, RaceCanvas.class);
      return (RaceCanvas)Game.hold();
   }

   @Test
   public void driveSchoolShowsATextAtEachCheckpointAndEndsInTheMainMenu() {
      RaceCanvas race = startLevel(0);
      try {
         // Drive school has only the player's car and opens in state 4 with a text. SOFT_LEFT
         // starts the countdown in state 1, and about 5 s later the race runs in state 2.
         assertEquals(1, race.cars.length);
         assertEquals(4, race.gameState);
         Game.paint(race);
         Game.press(Game.SOFT_LEFT);
         assertEquals(1, race.gameState);
         Game.tick(race, 5100);
         assertEquals(2, race.gameState);
         for(int checkpoint = 1; checkpoint <= 4; ++checkpoint) {
            Game.driveUntil(race, 4, 60000);
            assertEquals(checkpoint, race.progress[0]);
            Game.paint(race);
            // Each of the first three checkpoints shows a text in state 7 that gives way to racing
            // after about 3 s. The fourth ends the lesson and leads back to the main menu, whose
            // race entry then opens level 1.
            if(checkpoint < 4) {
               Game.press(Game.SOFT_LEFT);
               assertEquals(7, race.gameState);
               Game.paint(race);
               Game.tick(race, 3100);
               assertEquals(2, race.gameState);
            }
         }
         Game.press(Game.SOFT_LEFT);
      } finally {
         Game.release(race);
      }
      Game.waitForState(4, ScrollMenu.class);
      Game.choose(0);
      Game.waitForState(7, LevelMenu.class);
      assertEquals(1, LevelMenu.level);
   }

   @Test
   public void raceWonUnlocksThePictureThenShowsTheRecords() {
      RaceCanvas race = startLevel(1);
      try {
         assertEquals(4, race.cars.length);
         assertEquals(1, race.gameState);
         for(int t = 0; t < 5100; t += 1000) {
            Game.paint(race);
            Game.tick(race, 1000);
         }
         assertEquals(2, race.gameState);
         // the computer cars drive at half power, so that the player wins
         for(int t = 0; race.gameState == 2; t += 50) {
            assertTrue(t < 600000);
            for(int car = 0; car < RaceCanvas.playerIndex; ++car) {
               race.cars[car].power = 512;
            }
            Game.steer(race);
            Game.tick(race, 50);
            if(t % 5000 == 0) {
               Game.paint(race);
            }
         }
         assertEquals(3, race.gameState);
         // Six laps leave the lap counter at 7.
         assertEquals(7, race.laps[RaceCanvas.playerIndex]);
         assertEquals(1, RaceCanvas.positions[RaceCanvas.playerIndex]);
         assertTrue(RacerMain.unlocked[1]);
         // The records screen, state 6, follows about 5 s after the finish; by then the race time
         // is level 1's best time and the best lap is below 180000.
         Game.tick(race, 2500);
         Game.paint(race);
         Game.tick(race, 2600);
         assertEquals(6, race.gameState);
         Game.paint(race);
         assertEquals(race.raceTime, RacerMain.bestTimes[1][0]);
         assertTrue(RacerMain.bestLapTimes[1][0] < 180000L);
         Game.press(Game.SELECT);
      } finally {
         Game.release(race);
      }
      // The unlocked picture appears in a dialog before the level menu returns.
      Game.waitForState(19, DialogPanel.class);
      assertTrue(((DialogPanel)TextWrapper.currentScreen).image != null);
      Game.press(Game.SELECT);
      Game.waitForState(12, LevelMenu.class);
      assertEquals(1, LevelMenu.level);
   }

   @Test
   public void pauseMenuContinuesTheSameRaceAndRestartsIt() {
      RaceCanvas race = startLevel(2);
      try {
         Game.tick(race, 5100);
         Game.driveUntil(race, 2, 1000);
         Game.tick(race, 2000);
         Game.press(Game.SOFT_RIGHT);
      } finally {
         Game.release(race);
      }
      Game.waitForState(20, ScrollMenu.class);
      long clock = RaceCanvas.raceClock;
      // Continuing keeps the same race object in state 2, with a race clock that has not gone
      // back.
      Game.choose(0);
      Game.waitForState(11, RaceCanvas.class);
      assertSame(race, TextWrapper.currentScreen);
      assertEquals(2, race.gameState);
      assertTrue(RaceCanvas.raceClock >= clock);

      race = (RaceCanvas)Game.hold();
      try {
         Game.press(Game.SOFT_RIGHT);
      } finally {
         Game.release(race);
      }
      Game.waitForState(20, ScrollMenu.class);
      // Restarting brings back the same race object in state 1 with no laps counted.
      Game.choose(1);
      Game.waitForState(10, RaceCanvas.class);
      assertSame(race, TextWrapper.currentScreen);
      assertEquals(1, race.gameState);
      assertEquals(0, race.laps[RaceCanvas.playerIndex]);
   }
}
