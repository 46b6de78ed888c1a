/*
 * Walks each main-menu branch by key presses and waits on Game.waitForState. Each test starts from
 * the main menu and must end there, because the game and the RacerMain static fields are shared by
 * every test in the JVM. The tests check the screen type each state shows and the values the keys
 * change, and paint screens so that drawing runs too.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.TextWrapper;

import org.junit.Test;

public class MenuTest {
   @Test
   public void recordsBrowseLevelsOneToFive() {
      Game.mainMenu();
      Game.choose(1);
      // Records open in state 12 at level 1; Left wraps round to 5 and Right wraps back to 1.
      Game.waitForState(12, LevelMenu.class);
      assertEquals(1, LevelMenu.level);
      Game.paint(TextWrapper.currentScreen);
      Game.press(Game.LEFT);
      Game.waitForState(12, LevelMenu.class);
      assertEquals(5, LevelMenu.level);
      Game.press(Game.RIGHT);
      Game.waitForState(12, LevelMenu.class);
      assertEquals(1, LevelMenu.level);
      Game.paint(TextWrapper.currentScreen);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
   }

   @Test
   public void galleryShowsUnlockedPicturesOnly() {
      Game.mainMenu();
      // Sets the unlock flag directly, so the gallery is built with it in place.
      RacerMain.unlocked[2] = true;
      Game.choose(2);
      Game.waitForState(18, ScrollMenu.class);
      // The gallery has five entries, labelled from RacerMain.texts; entry 0 is texts[29] and
      // entry 1 is texts[31].
      assertEquals(5, Game.menu().count);
      assertEquals(RacerMain.texts[29], Game.menu().labels[0]);
      assertEquals(RacerMain.texts[31], Game.menu().labels[1]);
      Game.paint(Game.menu());
      // Choosing entry 0 leaves the menu in place, while entry 1 opens a dialog with an image in
      // state 19.
      Game.choose(0);
      assertEquals(1, Game.menu().phase);
      Game.choose(1);
      Game.waitForState(19, DialogPanel.class);
      assertTrue(((DialogPanel)TextWrapper.currentScreen).image != null);
      Game.paint(TextWrapper.currentScreen);
      Game.press(Game.SOFT_LEFT);
      // Soft Left goes back to the gallery with entry 1 still highlighted.
      Game.waitForState(18, ScrollMenu.class);
      assertEquals(1, Game.menu().selectedIndex);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
   }

   @Test
   public void optionsSetSoundVolumeAndLanguage() {
      Game.mainMenu();
      // With sound off beforehand, choosing entry 0 is sure to turn it on.
      RacerMain.soundEnabled = false;
      Game.choose(3);
      Game.waitForState(5, ScrollMenu.class);
      assertEquals(3, Game.menu().count);
      Game.choose(0);
      assertTrue(RacerMain.soundEnabled);
      Game.press(Game.DOWN);
      int volume = RacerMain.difficulty;
      // One Left lowers the level by one, and the sound volume follows at 20 per level: from level
      // 3, for example, the volume becomes 40.
      Game.press(Game.LEFT);
      assertEquals(volume - 1, RacerMain.difficulty);
      assertEquals(20 * (volume - 1), SoundManager.volume);
      Game.choose(2);
      Game.waitForState(13, ScrollMenu.class);
      // The left soft key's label follows the highlighted language: "OK" on the first entry,
      // "Wählen" on the second.
      assertEquals("OK", Game.okLabel());
      Game.press(Game.DOWN);
      assertEquals("Wählen", Game.okLabel());
      // Selecting the second language relabels the options and the main menu in German and sets
      // selectedLanguage to 1. Nothing resets it, so later tests in this JVM run in German, which
      // is why they match entries by index.
      Game.press(Game.SELECT);
      Game.waitForState(5, ScrollMenu.class);
      assertEquals("Ton", Game.menu().labels[0]);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
      assertEquals("Optionen", Game.menu().labels[3]);
      assertEquals(1, RacerMain.selectedLanguage);
   }

   @Test
   public void helpOpensEachTopicAndReturns() {
      Game.mainMenu();
      Game.choose(4);
      Game.waitForState(14, ScrollMenu.class);
      assertEquals(3, Game.menu().count);
      Game.paint(Game.menu());
      // Help has three topics; topic 2 opens a dialog in state 29, and each Soft Right goes back
      // one level, keeping the highlight on the entry that was chosen.
      Game.choose(2);
      Game.waitForState(29, DialogPanel.class);
      Game.paint(TextWrapper.currentScreen);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(14, ScrollMenu.class);
      assertEquals(2, Game.menu().selectedIndex);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
      assertEquals(4, Game.menu().selectedIndex);
   }

   @Test
   public void aboutShowsTheSuiteNameAndVersion() {
      Game.mainMenu();
      Game.choose(5);
      Game.waitForState(15, DialogPanel.class);
      Game.paint(TextWrapper.currentScreen);
      // These properties come from the manifest that Game.launch passes to the emulator.
      assertEquals("Racer2", RacerMain.instance.getAppProperty("MIDlet-Name"));
      assertEquals("1.0.0", RacerMain.instance.getAppProperty("MIDlet-Version"));
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
   }

   @Test
   public void pauseMenuReachesItsEntriesAndQuitsTheRace() {
      Game.mainMenu();
      Game.choose(0);
      Game.waitForState(7, LevelMenu.class);
      Game.press(Game.SELECT);
      Game.waitForState(11, RaceCanvas.class);
      // The frame loop is parked so that it cannot tick the race while the test sets gameState 2
      // and presses Soft Right. The loop is released in finally even if the press fails.
      RaceCanvas race = (RaceCanvas)Game.hold();
      try {
         race.gameState = 2;
         Game.press(Game.SOFT_RIGHT);
      } finally {
         Game.release(race);
      }
      // Each pair is a pause-menu entry and the state it opens; states 21 and 22 are menus and the
      // rest are dialogs. Soft Right closes each one and goes back to state 20. Entry 5 is first
      // closed this way, then chosen again below.
      int[][] entries = {{2, 21}, {3, 22}, {4, 15}, {6, 25}, {5, 24}};
      for(int i = 0; i < entries.length; ++i) {
         Game.waitForState(20, ScrollMenu.class);
         Game.choose(entries[i][0]);
         Game.waitForState(entries[i][1], entries[i][1] == 21 || entries[i][1] == 22 ? ScrollMenu.class : DialogPanel.class);
         if(entries[i][1] == 21) {
            // no language entry during a race
            assertEquals(2, Game.menu().count);
         }
         Game.press(Game.SOFT_RIGHT);
      }
      Game.waitForState(20, ScrollMenu.class);
      Game.choose(5);
      Game.waitForState(24, DialogPanel.class);
      // Confirming the quit dialog returns to the main menu and clears TileMap.tileset.
      Game.press(Game.SOFT_LEFT);
      Game.waitForState(4, ScrollMenu.class);
      assertEquals(null, TileMap.tileset);
   }

   @Test
   public void aScreenThatFailsToBuildShowsTheErrorDialogAndAKeyLeadsToTheMainMenu() {
      Game.mainMenu();
      String[] texts = RacerMain.texts;
      RacerMain.texts = null;
      try {
         // With texts null, building state 1 fails; texts is restored in finally, once the switch
         // has been asked for.
         RacerMain.instance.switchToState(1);
      } finally {
         RacerMain.texts = texts;
      }
      // the error dialog is shown at once, not through RacerMain.screen
      Game.Condition errorDialog = new Game.Condition() {
         public boolean holds() {
            return RacerMain.instance.state == -1 && TextWrapper.currentScreen instanceof DialogPanel
                  && Game.ready(TextWrapper.currentScreen);
         }
      };
      // The failure leaves state -1 and a ready DialogPanel, and Soft Left leads back to the main
      // menu.
      Game.waitFor(errorDialog);
      Game.paint(TextWrapper.currentScreen);
      Game.press(Game.SOFT_LEFT);
      Game.waitForState(4, ScrollMenu.class);

      // a screen built on the worker thread fails the same way
      RacerMain.texts = null;
      try {
         // State 12 is built on the worker thread, so texts must stay null until the error dialog
         // is up; that is why the wait sits inside the try.
         RacerMain.instance.switchToState(12);
         Game.waitFor(errorDialog);
      } finally {
         RacerMain.texts = texts;
      }
      Game.press(Game.SOFT_LEFT);
      Game.waitForState(4, ScrollMenu.class);
   }
}
