/*
 * Exit first asks in state 16. Soft Right goes back to the main menu, then Game.exit confirms,
 * after which the MIDlet and canvas instances are null and the loop has stopped.
 */
package racer2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import engine.TextWrapper;

import org.junit.Test;

public class ExitTest {
   @Test
   public void exitAsksFirstThenStopsTheLoopAndDestroysTheMidlet() {
      Game.mainMenu();
      Game.choose(6);
      Game.waitForState(16, DialogPanel.class);
      Game.press(Game.SOFT_RIGHT);
      Game.waitForState(4, ScrollMenu.class);
      Game.exit();
      assertNull(RacerMain.instance);
      assertNull(TextWrapper.instance);
      assertFalse(TextWrapper.running);
   }
}
