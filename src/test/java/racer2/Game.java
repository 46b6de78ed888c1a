package racer2;

import engine.MenuScreen;
import engine.TextWrapper;

import org.microemu.app.Headless;

/** Starts the game once per test JVM in MicroEmulator's headless mode and drives it with keys. */
final class Game {
   /**
    * Raw key codes as they reach the canvas, before its translation.
    */
   static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

   /** Where MicroEmulator keeps the record stores: in memory, or in files under user.home. */
   static String rms = "memory";

   /** Starts the MIDlet from the test class path, with the suite's attributes from its manifest. */
   static void launch() {
      Headless.main(new String[]{"--appclassloader", "system", "--rms", rms,
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "racer2.RacerMain"});
   }

   interface Condition {
      boolean holds();
   }

   static void start() {
      // RacerMain.instance stays set across tests, so the MIDlet starts only once per JVM.
      if(RacerMain.instance == null) {
         launch();
         waitFor(new Condition() {
            public boolean holds() {
               return TextWrapper.running && TextWrapper.currentScreen != null;
            }
         });
      }
   }

   /** Starts the game if needed, picks English without sound and opens the main menu. */
   static void mainMenu() {
      if(RacerMain.instance == null) {
         start();
         // Each key waits for its screen to be ready; a key sent earlier could be lost.
         waitForState(2, ScrollMenu.class);
         press(SOFT_LEFT);
         waitForState(1, DialogPanel.class);
         press(SOFT_RIGHT);
         waitForState(3, SplashScreen.class);
      }
      // Every test starts from the main menu, whatever screen an earlier test left.
      RacerMain.instance.switchToState(4);
      waitForState(4, ScrollMenu.class);
   }

   static ScrollMenu menu() {
      return (ScrollMenu)TextWrapper.currentScreen;
   }

   /** Moves the current menu's highlight to entry index and selects it. */
   static void choose(int index) {
      // index must be a selectable entry, or this loop never ends; it has no timeout.
      while(menu().selectedIndex != index) {
         press(DOWN);
      }
      press(SELECT);
   }

   /** Parks the frame loop in its sleep, so that the test ticks the current screen itself. */
   static MenuScreen hold() {
      MenuScreen screen = TextWrapper.currentScreen;
      // An hour-long frame keeps the loop asleep while the test ticks the screen.
      screen.frameLength = 3600000;
      // the frame that runs now ends within its 50 ms; the next sleep is the long one
      try {
         Thread.sleep(300L);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
      waitFor(new Condition() {
         public boolean holds() {
            // TIMED_WAITING shows the loop is in its sleep, not inside a frame.
            return TextWrapper.gameThread.getState() == Thread.State.TIMED_WAITING;
         }
      });
      return screen;
   }

   /** Hands the screen back to the frame loop. */
   static void release(MenuScreen screen) {
      screen.frameLength = 50;
      // The interrupt cuts the hour-long sleep short.
      TextWrapper.gameThread.interrupt();
   }

   /** Ticks the screen with a fixed frame time for ms milliseconds. */
   static void tick(MenuScreen screen, int ms) {
      for(int t = 0; t < ms; t += 50) {
         // Set before each onTick, as the frame loop does.
         MenuScreen.frameTime = 50L;
         screen.currentTime += 50L;
         screen.onTick();
      }
   }

   /** Paints the screen as the frame loop does, into an image of the screen's size. */
   static javax.microedition.lcdui.Image paint(MenuScreen screen) {
      javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
      screen.paint(image.getGraphics());
      return image;
   }

   /** Holds left or right for the player's car to face its next waypoint, as the computer does. */
   static void steer(RaceCanvas race) {
      CarPhysics car = race.cars[RaceCanvas.playerIndex];
      byte[] goal = race.waypoints[race.waypointIndex[RaceCanvas.playerIndex]];
      // + 64 and % 64 keep the difference in 0..63. Example: heading 60, goal 4 gives 8, under 32.
      int turn = (car.angleTo((goal[0] << 13) + 4096, (goal[1] << 13) + 4096) - car.heading + 64) % 64;
      // 4 and 0x20 are the GameCanvas LEFT_PRESSED and RIGHT_PRESSED bits.
      MenuScreen.keyStates = turn == 0 ? 0 : turn < 32 ? 4 : 0x20;
   }

   /** Drives the player's car until the race reaches gameState, at most for limit ms. */
   static void driveUntil(RaceCanvas race, int gameState, int limit) {
      for(int t = 0; race.gameState != gameState; t += 50) {
         if(t > limit) {
            throw new AssertionError("race state " + race.gameState + " instead of " + gameState);
         }
         steer(race);
         tick(race, 50);
      }
      // Keys are cleared so the held key does not carry into later ticks.
      MenuScreen.keyStates = 0;
   }

   /** Ends the game through its Exit entry and waits until the frame loop has stopped. */
   static void exit() {
      choose(6);
      waitForState(16, DialogPanel.class);
      // Kept in a local so the wait does not read the static after the exit.
      final Thread loop = TextWrapper.gameThread;
      press(SOFT_LEFT);
      waitFor(new Condition() {
         public boolean holds() {
            return !loop.isAlive();
         }
      });
   }

   static void press(int code) {
      TextWrapper.instance.keyPressed(code);
      TextWrapper.instance.keyReleased(code);
   }

   static void waitFor(Condition condition) {
      // Every wait gives up after 20 s and reports the state and screen it was in.
      long end = System.currentTimeMillis() + 20000L;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out in state " + RacerMain.instance.state + " on " + TextWrapper.currentScreen);
         }
         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** Waits until the game has built state and shows its screen, of type, ready for keys. */
   static void waitForState(final int state, final Class type) {
      waitFor(new Condition() {
         public boolean holds() {
            Object screen = TextWrapper.currentScreen;
            // The state number alone is not enough: the screen must be the one built for it, no
            // switch may be under way, and it must take keys.
            return RacerMain.instance.state == state && !switching() && screen == RacerMain.screen
                  && type.isInstance(screen) && ready(screen);
         }
      });
   }

   /** The label drawn on the left soft key. */
   static String okLabel() {
      try {
         // These fields are private; reflection reads them.
         java.lang.reflect.Field field = TextWrapper.class.getDeclaredField("leftSoftLabel");
         field.setAccessible(true);
         return (String)field.get(null);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static boolean switching() {
      try {
         java.lang.reflect.Field field = RacerMain.class.getDeclaredField("switching");
         field.setAccessible(true);
         return field.getBoolean(RacerMain.instance);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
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
