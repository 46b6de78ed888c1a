/*
 * Drives single cars on track 1 through CarPhysics.step and checks where they end up and which
 * flags they set: surface speed and walls, spin tiles, tunnel boxes, contact between cars, and
 * angleTo. Positions are fixed point with 10 fraction bits, and a tile is 8 whole units, so the
 * helpers convert both ways. The race is built once before all tests, and every car moves over the
 * shared TileMap, so a test that edits a tile puts it back.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of car movement on track 1: a ring road, a spin patch at 32,20 and a tunnel box at 2,17. */
public class CarPhysicsTest {
   private static RaceCanvas race;

   @BeforeClass
   public static void loadTrack() {
      // The game has to be running first; levelIndex picks track 1 for the race built on the next
      // line.
      Game.mainMenu();
      RacerMain.levelIndex = 1;
      race = new RaceCanvas(1);
   }

   /** A car standing at the centre of a tile, facing heading (0 east, 16 north). */
   private static CarPhysics car(int tileX, int tileY, int heading) {
      CarPhysics car = new CarPhysics(null, null);
      // The centre of tile 5 is (5 * 8 + 4) << 10 = 45056.
      car.posX = (tileX * 8 + 4) << 10;
      car.posY = (tileY * 8 + 4) << 10;
      car.setHeading(heading);
      // A zero-length step lets the car take in its new position and heading without moving it.
      car.step(0L);
      return car;
   }

   private static void drive(CarPhysics car, int ms) {
      // Whole 25 ms steps: 1000 ms is 40 steps, and any remainder rounds up to one more step.
      for(int t = 0; t < ms; t += 25) {
         car.step(25L);
      }
   }

   private static int tileX(CarPhysics car) {
      // Drops the 10 fraction bits, then divides by the tile size: 45056 >> 10 = 44, and 44 / 8 =
      // 5.
      return ((int)car.posX >> 10) / 8;
   }

   private static int tileY(CarPhysics car) {
      return ((int)car.posY >> 10) / 8;
   }

   @Test
   public void surfacesSetAccelerationAndDragAndBlockingTilesStopTheCar() {
      CarPhysics road = car(5, 6, 0);
      CarPhysics grass = car(12, 15, 0);
      drive(road, 1000);
      drive(grass, 1000);
      assertTrue(grass.velX > 0L);
      assertTrue(road.velX > grass.velX);
      // drag grows with speed until it cancels the acceleration
      long speed = road.velX;
      // After one second the speed has levelled off, so the next second adds less than a tenth of
      // it. Heading east, the car stays on row 6.
      drive(road, 1000);
      assertTrue(road.velX - speed < speed / 10);
      assertEquals(0, tileY(road) - 6);

      // Heading north from row 4, the car gets one row further and stops on row 3. Heading 56 from
      // 35,35, it gets one tile south-east and stops.
      CarPhysics wall = car(20, 4, 16);
      drive(wall, 1000);
      assertEquals(3, tileY(wall));
      CarPhysics corner = car(35, 35, 56);
      drive(corner, 1000);
      assertEquals(36, tileX(corner));
      assertEquals(36, tileY(corner));
   }

   @Test
   public void spinTilesSpinTheCarForAWhile() {
      CarPhysics car = car(33, 18, 48);
      car.setSteering(20);
      car.setSteering(0);
      // Heading south from 33,18, the car must reach the spin patch within 2 s, on row 20, not
      // reversing.
      for(int t = 0; !car.spinning; t += 25) {
         assertTrue(t < 2000);
         car.step(25L);
      }
      assertEquals(20, tileY(car));
      assertFalse(car.reverse);
      // While the car spins, steering reads 20 and setSteering(-20) leaves it there; 500 ms later
      // the spin is over.
      assertEquals(20, car.steering);
      car.setSteering(-20);
      assertEquals(20, car.steering);
      drive(car, 500);
      assertFalse(car.spinning);

      short tile = TileMap.tiles[20][20];
      // A tile code with 7 in its top four bits spins and reverses the car on its first step. The
      // spin lasts past 700 ms but ends by 900.
      TileMap.tiles[20][20] = (short)(7 << 12);
      try {
         car = car(20, 20, 0);
         car.step(10L);
         assertTrue(car.spinning);
         assertTrue(car.reverse);
         drive(car, 700);
         assertTrue(car.spinning);
         drive(car, 200);
         assertFalse(car.spinning);
      } finally {
         TileMap.tiles[20][20] = tile;
      }
   }

   @Test
   public void tunnelBoxesHoldTheCarBetweenTheirSides() {
      CarPhysics car = car(6, 26, 16);
      // Driving north from 6,26, the car must enter the tunnel box within 3 s, with
      // collidedFromTop set and on row 21 or below.
      for(int t = 0; !car.collided; t += 25) {
         assertTrue(t < 3000);
         car.step(25L);
      }
      assertTrue(car.collidedFromTop);
      assertTrue(tileY(car) >= 21);
      // inside, the box's sides hold the car, not the tiles beside the road
      car.setHeading(0);
      car.velY = 0L;
      drive(car, 1500);
      // 88 whole units is the left edge of tile 11.
      assertEquals(88, (int)car.posX >> 10);
      car.setHeading(16);
      car.velX = 0L;
      // Turned north again, the car leaves the box: collided clears and the car is past row 17,
      // where the box begins.
      drive(car, 3000);
      assertFalse(car.collided);
      assertTrue(tileY(car) < 17);
   }

   @Test
   public void carsThatTouchCollideAndThePushDrivesThemApart() {
      CarPhysics a = car(15, 6, 0);
      CarPhysics b = car(15, 6, 0);
      // At 6 units apart the cars touch, and each sees the other; at 26 apart they do not. Each
      // move is followed by a zero step, as in the car helper.
      b.posX += 6 << 10;
      b.step(0L);
      assertTrue(a.collidesWith(b));
      assertTrue(b.collidesWith(a));
      b.posX += 20 << 10;
      b.step(0L);
      assertFalse(a.collidesWith(b));
      CarPhysics tunnel = car(6, 26, 16);
      while(!tunnel.collided) {
         tunnel.step(25L);
      }
      // A car inside the tunnel and one 4 units beside it outside do not collide.
      CarPhysics outside = car(6, 26, 16);
      outside.posY = tunnel.posY;
      outside.posX = tunnel.posX + (4 << 10);
      outside.collided = false;
      assertFalse(tunnel.collidesWith(outside));

      race.onShow();
      race.gameState = 2;
      CarPhysics[] cars = race.cars;
      for(int car = 0; car < cars.length; ++car) {
         // Each car stands still at the centre of tile (20 + 4 * index, 32): << 13 turns a tile
         // into fixed point, and 4096 is half a tile.
         cars[car].posX = (20 + car * 4 << 13) + 4096;
         cars[car].posY = (32 << 13) + 4096;
         cars[car].velX = cars[car].velY = 0L;
      }
      // Car 1 is put 6 units from car 0, where they touch. Four 50 ms ticks must push the two more
      // than 2 units further apart.
      cars[1].posX = cars[0].posX + (6 << 10);
      long gap = cars[1].posX - cars[0].posX;
      Game.tick(race, 200);
      assertTrue(cars[1].posX - cars[0].posX > gap + (2 << 10));
   }

   @Test
   public void angleToGivesTheHeadingOfTheGoal() {
      CarPhysics car = car(20, 20, 0);
      long x = car.posX, y = car.posY, d = 40 << 10;
      // Headings run from 0 to 63, counter-clockwise from east, with y growing downward: north is
      // 16, west 32, south 48, south-east 56. A goal up and to the right, a third as high as it is
      // far, lies between 0 and 8 and gives 4.
      assertEquals(0, car.angleTo(x + d, y));
      assertEquals(8, car.angleTo(x + d, y - d));
      assertEquals(16, car.angleTo(x, y - d));
      assertEquals(32, car.angleTo(x - d, y));
      assertEquals(48, car.angleTo(x, y + d));
      assertEquals(56, car.angleTo(x + d, y + d));
      assertEquals(4, car.angleTo(x + d, y - d / 3));
   }
}
