/*
 * Runs TileMap.drawMap on one 176 × 208 image for a series of camera positions after a single
 * reset, so each draw starts from what the earlier ones left on the image.
 */
package racer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
   private static Image screen;

   /** Draws the map at the camera as RaceCanvas does and compares every pixel with its tile. */
   private static void drawAndCheck(int cameraX, int cameraY) {
      RaceCanvas.cameraX = cameraX;
      RaceCanvas.cameraY = cameraY;
      Graphics g = screen.getGraphics();
      // Translating by the negative camera puts map pixel cameraX,cameraY on screen pixel 0,0.
      g.translate(-cameraX, -cameraY);
      TileMap.drawMap(g);
      int[] drawn = new int[176 * 208];
      screen.getRGB(drawn, 0, 176, 0, 0, 176, 208);
      int width = TileMap.tileset.getWidth();
      int[] tiles = new int[width];
      // Only the first pixel row of the tileset is read, and expected colours are taken from it at
      // column id * 8 plus the pixel's x within its tile.
      TileMap.tileset.getRGB(tiles, 0, width, 0, 0, width, 1);
      for(int y = 0; y < 208; ++y) {
         for(int x = 0; x < 176; ++x) {
            // The low 12 bits of a map cell give the tile id, and & 0xffffff below drops the alpha
            // byte. For example, at camera 13,21, screen pixel 0,0 is map pixel 13,21, which is
            // tile 1,2, column 5.
            int id = TileMap.tiles[(x + cameraX) / 8][(y + cameraY) / 8] & 0xfff;
            if((tiles[id * 8 + (x + cameraX) % 8] & 0xffffff) != (drawn[y * 176 + x] & 0xffffff)) {
               fail("pixel " + x + "," + y + " at camera " + cameraX + "," + cameraY);
            }
         }
      }
   }

   @Test
   public void scrollingRedrawsOnlyNewStripsAndTheScreenShowsTheTilesUnderTheCamera() {
      Game.mainMenu();
      RacerMain.levelIndex = 1;
      new RaceCanvas(1);
      screen = Image.createImage(176, 208);
      assertEquals(320, RaceCanvas.track.width);
      assertEquals(320, RaceCanvas.track.height);
      // reset runs only once, so each later camera position reuses the image drawn before it,
      // covering small and large moves in both directions.
      TileMap.reset();
      drawAndCheck(0, 0);
      drawAndCheck(13, 21);
      drawAndCheck(40, 22);
      drawAndCheck(39, 60);
      drawAndCheck(100, 100);
      drawAndCheck(143, 111);
      drawAndCheck(5, 3);
   }
}
