/*
 * Plays bundled audio clips through the MMAPI Player. Each clip occupies one index in three
 * parallel static Vectors: its Player, its resource name and a Byte index into MIME_TYPES. run
 * plays the entry at playIndex, using the static loopCount and volume, and rebuilds a closed
 * Player from its resource first. The first SoundPlayer constructed becomes the shared instance
 * whose class loads those resources, and stopAll stops every started Player among the first
 * playerCount entries.
 */
package engine;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
   /**
    * Each Byte in mimeIndexes is an index into this array.
    */
   public static final String[] MIME_TYPES = new String[]{"audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr", "audio/midi", "audio/x-tone-seq"};
   /**
    * players, resourceNames and mimeIndexes must stay aligned, since run reads all three at the
    * same playIndex.
    */
   public static Vector players = new Vector();
   public static Vector resourceNames = new Vector();
   public static Vector mimeIndexes = new Vector();
   /**
    * stopAll checks only this many entries, so it must not exceed players.size().
    */
   public static int playerCount = 0;
   public static int volume = 100;
   public static SoundPlayer instance = null;
   public static int loopCount = 1;
   /**
    * Index read by run; set it, along with loopCount and volume, before starting a run.
    */
   public static int playIndex = 0;
   /**
    * Stays true until the first run gets past player setup, so that first play keeps the Player's
    * own media time and loop count.
    */
   public static boolean needsInit = true;

   static {
      System.currentTimeMillis();
   }

   /**
    * Only the first instance is kept; run loads resources through instance.getClass(), so one must
    * exist before any run.
    */
   public SoundPlayer() {
      if(instance == null) {
         instance = this;
      }

   }

   public static final void stopAll() {
      Player player = null;

      for(int index = 0; index < playerCount; ++index) {
         if((player = (Player)players.elementAt(index)) != null && player.getState() == Player.STARTED) {
            try {
               player.stop();
            } catch (Exception ignored) {
            }
         }
      }

   }

   public final void run() {
      Player player;
      // A CLOSED player is rebuilt from its resource. A REALIZED one only needs prefetching. A
      // failure returns without playing.
      if((player = (Player)players.elementAt(playIndex)).getState() == Player.CLOSED) {
         try {
            player = Manager.createPlayer(instance.getClass().getResourceAsStream((String)resourceNames.elementAt(playIndex)), MIME_TYPES[((Byte)mimeIndexes.elementAt(playIndex)).byteValue()]);
            player.realize();
            player.prefetch();
            players.setElementAt(player, playIndex);
         } catch (Exception ignored) {
            return;
         }
      } else if(player.getState() == Player.REALIZED) {
         try {
            player.prefetch();
         } catch (Exception ignored) {
            return;
         }
      }

      try {
         // Rewinding to zero lets a Player that finished earlier play again from the start.
         if(!needsInit) {
            player.setMediaTime(0L);
            player.setLoopCount(loopCount);
         }

         VolumeControl control;
         // A missing VolumeControl is skipped; otherwise the Player is unmuted and set to the
         // shared volume, on the control's 0 to 100 scale.
         if((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
            control.setMute(false);
            control.setLevel(volume);
         }

         player.start();
      } catch (Exception ignored) {
      }

      // Reached after any start attempt, including one that threw, but not after an early return
      // from setup.
      needsInit = false;
   }
}
