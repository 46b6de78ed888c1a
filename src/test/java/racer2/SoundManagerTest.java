/*
 * Checks that SoundManager.stopAll still reaches a playing sound whose id lies above a slot that
 * was freed and filled again.
 */
package racer2;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundManagerTest {
   /**
    * Sound ids start at 1, one above their index in players.
    */
   private static Player player(int id) {
      return (Player)SoundManager.players.elementAt(id - 1);
   }

   @Test
   public void stopAllStopsPlayersAboveAReusedSlot() {
      Game.start();
      String[] files = {"/ampel.mid", "/ingame.mid", "/ending.mid"};
      for(int i = 0; i < files.length; ++i) {
         SoundManager.closeSound(SoundManager.loadSound(files[i], (byte)4));
      }
      int low = SoundManager.loadSound(files[0], (byte)4);
      int high = SoundManager.loadSound(files[1], (byte)4);
      SoundManager.closeSound(low);
      // Closing low frees its slot, and the next load takes that id again.
      assertEquals(low, SoundManager.loadSound(files[2], (byte)4));
      SoundManager.playSound(high, -1);
      assertEquals(Player.STARTED, player(high).getState());
      SoundManager.stopAll();
      assertEquals(Player.REALIZED, player(high).getState());
   }
}
