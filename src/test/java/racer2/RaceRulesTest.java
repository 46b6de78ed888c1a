/*
 * Checks RaceCanvas's race rules on a level 1 race. Each test places cars by tile with place, runs
 * Game.tick in 50 ms steps, and then asserts the ranking, laps, checkpoint warnings, records or
 * time format. The race object is rebuilt before every test, while positions, raceClock and the
 * RacerMain records are static fields.
 */
package racer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of a race on track 1: eight checkpoints, two on each side of the ring, 6 laps. */
public class RaceRulesTest {
   private RaceCanvas race;

   @Before
   public void startRace() {
      // The race is built after the main menu and set straight to gameState 2, which is the state
      // a race is in after its countdown in RaceTest.
      Game.mainMenu();
      RacerMain.levelIndex = 1;
      race = new RaceCanvas(1);
      race.onShow();
      race.gameState = 2;
   }

   /**
    * A tile is 1 << 13 position units, so adding 4096 puts the car on the tile's centre; speed is
    * zeroed so the car starts at rest.
    */
   private void place(int car, int tileX, int tileY, int laps, int progress) {
      race.cars[car].posX = (tileX << 13) + 4096;
      race.cars[car].posY = (tileY << 13) + 4096;
      race.cars[car].velX = race.cars[car].velY = 0L;
      race.laps[car] = laps;
      race.progress[car] = progress;
   }

   @Test
   public void lapsThenCheckpointsThenTheDistanceToTheNextCheckpointRankTheCars() {
      // All cars are on lap 1 with 3, 2, 2 and 1 checkpoints passed; cars 1 and 2 tie, so being
      // nearer the next checkpoint puts car 1, at tile x 24, ahead of car 2 at tile x 20.
      place(0, 33, 9, 1, 3);
      place(1, 24, 6, 1, 2);
      place(2, 20, 6, 1, 2);
      place(3, 18, 6, 1, 1);
      Game.tick(race, 50);
      assertArrayEquals(new int[]{1, 2, 3, 4}, RaceCanvas.positions);
      // One lap more outweighs any checkpoint count, so car 3 goes from fourth place to first and
      // each of the others drops one place.
      place(3, 18, 6, 2, 9);
      Game.tick(race, 50);
      assertArrayEquals(new int[]{2, 3, 4, 1}, RaceCanvas.positions);

      // 98 and 101 pixels from the checkpoint's centre, on either side of 100
      byte[] checkpoint = race.checkpoints[3];
      place(0, 0, 0, 2, 3);
      place(1, 0, 0, 2, 3);
      // A tile is 8 pixels, so one pixel is 1 << 10 position units; both cars sit on the
      // checkpoint's centre row and differ only in their x offset, so car 1, the nearer one, must
      // rank first.
      race.cars[0].posX = ((checkpoint[0] + (checkpoint[2] / 2)) << 13) + (101 << 10);
      race.cars[1].posX = ((checkpoint[0] + (checkpoint[2] / 2)) << 13) + (98 << 10);
      race.cars[0].posY = race.cars[1].posY = (checkpoint[1] + (checkpoint[3] / 2)) << 13;
      Game.tick(race, 50);
      assertEquals(2, RaceCanvas.positions[0]);
      assertEquals(1, RaceCanvas.positions[1]);
   }

   @Test
   public void crossingTheStartLineAfterAllCheckpointsCountsALapAndTheLastOneFinishes() {
      int player = RaceCanvas.playerIndex;
      // Progress 8 means every checkpoint of lap 1 has been passed, so the start tile 14,6 raises
      // the lap to 2 and progress to 9. It also stores 20000 + 50 ms as both the first lap time
      // and the race time.
      place(player, 14, 6, 1, 8);
      race.lapTime = 20000L;
      Game.tick(race, 50);
      assertEquals(2, race.laps[player]);
      assertEquals(9, race.progress[player]);
      assertEquals(20050L, race.lapTimes[0]);
      assertEquals(20050L, race.raceTime);
      assertEquals(2, race.gameState);

      // With only 7 checkpoints passed, the start line does not count a lap.
      place(player, 14, 6, 1, 7);
      Game.tick(race, 50);
      assertEquals(1, race.laps[player]);

      // Crossing the start line on the last lap with all 8 × totalLaps checkpoints passed finishes
      // the race in state 3.
      place(player, 14, 6, race.totalLaps, 8 * race.totalLaps);
      Game.tick(race, 50);
      assertEquals(3, race.gameState);
   }

   @Test
   public void aFarCheckpointIsAShortcutAndANearOneSendsThePlayerBack() {
      int player = RaceCanvas.playerIndex;
      RaceCanvas.raceClock = 10000L;
      race.checkpointTimes[player] = 0L;
      // With 2 checkpoints passed, tile 6,14 raises only the skip warning; the next tick keeps
      // progress at 2 and leaves the player left of tile x 10.
      place(player, 6, 14, 1, 2);
      Game.tick(race, 50);
      assertTrue(race.lapSkippedWarning);
      assertFalse(race.lapLostWarning);
      Game.tick(race, 50);
      assertEquals(2, race.progress[player]);
      assertTrue((int)race.cars[player].posX >> 13 < 10);

      race.checkpointTimes[player] = 0L;
      // Tile 33,24 is where the star key puts a player at progress 4; reached at progress 2, it
      // raises the lost warning instead.
      place(player, 33, 24, 1, 2);
      Game.tick(race, 50);
      assertTrue(race.lapLostWarning);
      Game.tick(race, 50);
      // back on checkpoint 1, the last one passed
      assertEquals(26L, race.cars[player].posX >> 13);
      assertEquals(6L, race.cars[player].posY >> 13);
      assertEquals(2, race.progress[player]);
   }

   @Test
   public void theStarKeyPutsThePlayerBackOnTheLastCheckpointPassed() {
      int player = RaceCanvas.playerIndex;
      place(player, 20, 20, 1, 4);
      // 42 is the character code of '*'.
      race.onKeyPressed(512, 42);
      Game.tick(race, 50);
      assertEquals(33L, race.cars[player].posX >> 13);
      assertEquals(24L, race.cars[player].posY >> 13);
   }

   private void finish(long raceTime, long[] lapTimes) {
      // A lapTime of 4990 plus one 50 ms tick is enough to end the finished state 3, so a single
      // tick stores the records and moves to state 6.
      race.gameState = 3;
      race.lapTime = 4990L;
      race.raceTime = raceTime;
      race.lapTimes = lapTimes;
      Game.tick(race, 50);
      assertEquals(6, race.gameState);
   }

   @Test
   public void aFinishedRaceEntersTheBestTimesInOrderAndKeepsTheBestLap() {
      RacerMain.bestTimes[1] = new long[]{100000L, 200000L, 300000L};
      RacerMain.bestLapTimes[1][0] = 30000L;
      // 150000 goes between the first two records and drops 300000, and the 25000 lap beats the
      // stored 30000.
      finish(150000L, new long[]{40000L, 25000L, 35000L});
      assertArrayEquals(new long[]{100000L, 150000L, 200000L}, RacerMain.bestTimes[1]);
      assertEquals(25000L, RacerMain.bestLapTimes[1][0]);
      // 90000 goes to the top, but its 26000 lap does not beat 25000, so the lap record stays.
      finish(90000L, new long[]{40000L, 26000L, 35000L});
      assertArrayEquals(new long[]{90000L, 100000L, 150000L}, RacerMain.bestTimes[1]);
      assertEquals(25000L, RacerMain.bestLapTimes[1][0]);
      // A time equal to the third record leaves the table unchanged, and this race's single 20000
      // lap does not replace 25000 either.
      finish(150000L, new long[]{20000L});
      assertArrayEquals(new long[]{90000L, 100000L, 150000L}, RacerMain.bestTimes[1]);
      assertEquals(25000L, RacerMain.bestLapTimes[1][0]);
   }

   @Test
   public void formatTimeShowsMinutesSecondsAndHundredths() {
      assertEquals("0'00\"00", RaceCanvas.formatTime(0L));
      // 83456 ms is 1 min 23 s 456 ms; the hundredths show 45, not 46, so the last digit is cut
      // off rather than rounded.
      assertEquals("1'23\"45", RaceCanvas.formatTime(83456L));
      assertEquals("10'00\"00", RaceCanvas.formatTime(600000L));
   }
}
