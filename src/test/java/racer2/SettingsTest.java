/*
 * Saves and reloads the settings record through RacerMain, checking that a restart picks the
 * settings up and that an unreadable record gives the defaults.
 */
package racer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.TextWrapper;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
   /** The record store lives in files, as on a phone, in a folder of this test's own. */
   @BeforeClass
   public static void fileRecordStores() throws Exception {
      // A new temporary user.home keeps the stored record apart from other runs, and rms set to
      // "file" makes the record store live in files.
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("racer2").toString());
      Game.rms = "file";
   }

   @Test
   public void settingsComeBackAtTheNextStartWhichSkipsTheLanguageMenu() {
      Game.mainMenu();
      RacerMain.soundEnabled = false;
      RacerMain.difficulty = 2;
      RacerMain.selectedLanguage = 1;
      RacerMain.bestTimes[3] = new long[]{60000L, 70000L, 80000L};
      RacerMain.bestLapTimes[3][0] = 20000L;
      RacerMain.unlocked[4] = true;
      RacerMain.introSeen = false;
      RacerMain.saveSettings();
      Game.exit();

      // Different values in memory prove that what is asserted after the restart was read back
      // from the stored record.
      RacerMain.soundEnabled = true;
      RacerMain.difficulty = 4;
      RacerMain.selectedLanguage = -1;
      RacerMain.bestTimes[3] = new long[3];
      RacerMain.bestLapTimes[3][0] = 0L;
      RacerMain.unlocked[4] = false;
      RacerMain.introSeen = true;
      Game.launch();
      Game.waitFor(new Game.Condition() {
         public boolean holds() {
            return RacerMain.instance != null && TextWrapper.currentScreen != null;
         }
      });
      // State 3 is the splash screen, so a stored language makes the start skip the language menu;
      // text 13 is the German label because language 1 is German.
      assertEquals(3, RacerMain.instance.state);
      assertFalse(RacerMain.soundEnabled);
      assertEquals(2, RacerMain.difficulty);
      assertEquals(1, RacerMain.selectedLanguage);
      assertEquals("Optionen", RacerMain.texts[13]);
      assertArrayEquals(new long[]{60000L, 70000L, 80000L}, RacerMain.bestTimes[3]);
      assertEquals(20000L, RacerMain.bestLapTimes[3][0]);
      assertTrue(RacerMain.unlocked[4]);
      assertFalse(RacerMain.introSeen);
   }

   @Test
   public void aDamagedRecordFallsBackToTheDefaults() throws Exception {
      Game.mainMenu();
      RacerMain.soundEnabled = false;
      RacerMain.difficulty = 1;
      RacerMain.bestTimes[2][0] = 1000L;
      RacerMain.unlocked[2] = true;
      RacerMain.saveSettings();
      RacerMain.soundEnabled = true;
      RacerMain.loadSettings();
      assertFalse(RacerMain.soundEnabled);
      assertEquals(1, RacerMain.difficulty);
      assertEquals(1000L, RacerMain.bestTimes[2][0]);

      // Record ids start at 1, so getNumRecords() is the id of the last record as long as none
      // were deleted. Overwriting it with these three bytes makes loadSettings fall back to the
      // defaults asserted below.
      RecordStore store = RecordStore.openRecordStore("BABERALLY2", false);
      store.setRecord(store.getNumRecords(), new byte[]{0, 9, 'x'}, 0, 3);
      store.closeRecordStore();
      RacerMain.loadSettings();
      assertTrue(RacerMain.soundEnabled);
      assertEquals(4, RacerMain.difficulty);
      assertEquals(300000L, RacerMain.bestTimes[2][0]);
      assertEquals(180000L, RacerMain.bestLapTimes[2][0]);
      assertFalse(RacerMain.unlocked[2]);
   }
}
