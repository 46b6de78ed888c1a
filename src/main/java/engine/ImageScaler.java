/*
 * Scales an image region by nearest-neighbour sampling in two passes. The vertical pass draws
 * chosen source rows into an off-screen buffer at its origin, then the horizontal pass draws
 * chosen columns of that buffer onto the target. Each pass works out a 10-bit fixed-point source
 * step per target line and merges runs of consecutive source lines into one MenuScreen.drawSprite
 * strip. The buffer must be at least srcWidth wide and destHeight tall.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler {
   private static void drawScaledRows(Graphics graphics, Image image, int x, int y, int width, int height, int targetHeight, int destX, int destY) {
      // Source rows per target row with 10 fraction bits; a targetHeight of zero throws
      // ArithmeticException. With equal sizes the step is 1024, every row continues the run, and
      // the whole region is one call; halving 20 rows to 10 gives 2048, so source rows 0, 2, 4 and
      // so on are drawn one per call.
      int step = (height << 10) / targetHeight;
      int row = 0;

      while(row < targetHeight) {
         int end;
         int start = end = step * row >> 10;

         // group consecutive target rows that read consecutive source rows
         do {
            ++end;
            ++row;
         } while(row * step >> 10 == end && row < targetHeight);

         int size = end - start;
         MenuScreen.drawSprite(graphics, image, x, y + start, width, size, destX, destY, 0);
         destY += size;
      }

   }

   private static void drawScaledColumns(Graphics graphics, Image image, int x, int y, int width, int height, int targetWidth, int destX, int destY) {
      // Same run logic as drawScaledRows, applied to columns, with destX advancing by each strip's
      // width.
      int step = (width << 10) / targetWidth;
      int column = 0;

      while(column < targetWidth) {
         int end;
         int start = end = step * column >> 10;

         // group consecutive target columns that read consecutive source columns
         do {
            ++end;
            ++column;
         } while(column * step >> 10 == end && column < targetWidth);

         int size = end - start;
         MenuScreen.drawSprite(graphics, image, x + start, y, size, height, destX, destY, 0);
         destX += size;
      }

   }

   /**
    * The column pass reads the buffer at its origin using srcWidth and destHeight, matching where
    * and how much the row pass wrote.
    */
   public static final void drawScaledImage(Graphics graphics, Image source, Image buffer, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, int destWidth, int destHeight) {
      Graphics bufferGraphics = buffer.getGraphics();
      drawScaledRows(bufferGraphics, source, srcX, srcY, srcWidth, srcHeight, destHeight, 0, 0);
      drawScaledColumns(graphics, buffer, 0, 0, srcWidth, destHeight, destWidth, destX, destY);
   }
}
