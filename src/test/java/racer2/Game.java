package racer2;

import engine.TextWrapper;

import org.microemu.app.Headless;

/** Starts the game once per test JVM in MicroEmulator's headless mode and drives it with keys. */
final class Game {
   static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

   interface Condition {
      boolean holds();
   }

   static void start() {
      if(RacerMain.instance == null) {
         Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "racer2.RacerMain"});
         waitFor(new Condition() {
            public boolean holds() {
               return TextWrapper.running && TextWrapper.currentScreen != null;
            }
         });
      }
   }

   static void press(int code) {
      TextWrapper.instance.keyPressed(code);
      TextWrapper.instance.keyReleased(code);
   }

   static void waitFor(Condition condition) {
      long end = System.currentTimeMillis() + 20000L;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** Waits until the game is in state and shows a screen of type that is ready for keys. */
   static void waitForState(final int state, final Class type) {
      waitFor(new Condition() {
         public boolean holds() {
            Object screen = TextWrapper.currentScreen;
            return RacerMain.instance.state == state && type.isInstance(screen) && ready(screen);
         }
      });
   }

   static boolean ready(Object screen) {
      if(screen instanceof ScrollMenu) {
         return ((ScrollMenu)screen).phase == 1;
      }
      if(screen instanceof DialogPanel) {
         return ((DialogPanel)screen).state == 1;
      }
      if(screen instanceof LevelMenu) {
         return ((LevelMenu)screen).state == 1;
      }
      return true;
   }
}
