/*
 * Follows a first start from the language menu (state 2) through the sound question (state 1) and
 * the splash (state 3) to the main menu (state 4), choosing German on the way.
 */
package racer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import engine.TextWrapper;

import org.junit.Test;

public class StartUpTest {
   @Test
   public void firstStartGoesFromLanguageMenuThroughSoundPromptAndSplashToMainMenu() {
      Game.start();
      Game.waitForState(2, ScrollMenu.class);
      ScrollMenu languages = (ScrollMenu)TextWrapper.currentScreen;
      assertEquals(2, languages.count);
      assertEquals("English", languages.labels[0]);
      assertEquals("Deutsch", languages.labels[1]);

      // DOWN picks the second language and SOFT_LEFT confirms it, so the texts that follow are
      // German.
      Game.press(Game.DOWN);
      Game.press(Game.SOFT_LEFT);
      Game.waitForState(1, DialogPanel.class);
      assertEquals("Ton einschalten?", RacerMain.texts[5]);

      // SOFT_RIGHT answers no to the sound question.
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(3, SplashScreen.class);
      assertEquals(false, RacerMain.soundEnabled);

      // the splash takes a key once its title and car are in
      Game.waitFor(new Game.Condition() {
         public boolean holds() {
            if(RacerMain.instance.state == 3) {
               Game.press(Game.SELECT);
               return false;
            }
            return true;
         }
      });
      Game.waitForState(4, ScrollMenu.class);
      ScrollMenu menu = (ScrollMenu)TextWrapper.currentScreen;
      assertEquals(7, menu.count);
      String[] labels = new String[7];
      // Only the first 7 labels, the menu's count, are compared.
      System.arraycopy(menu.labels, 0, labels, 0, 7);
      assertArrayEquals(new String[]{"Rennen", "Rekorde", "Galerie", "Optionen", "Hilfe", "Info", "Beenden"}, labels);
   }
}
