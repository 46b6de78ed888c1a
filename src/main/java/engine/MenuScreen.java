package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of every screen. TextWrapper drives the current one: onShow and onHide when it is
 * swapped in and out, onTick and paint each frame, onKeyPressed for each key, onResume and
 * onPause when the canvas is shown and hidden. It also holds the drawing helpers and the colours
 * and metrics of the fixed 176x208 screen.
 */
public abstract class MenuScreen {
   /** Key bits held this frame, the time of the last tick, and that frame's length in ms. */
   public static int keyStates = 0;
   public static long lastTickTime = 0L;
   public static long frameTime = 0L;

   /** The menu font; drawText measures with it when there is no Graphics. */
   static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static int fontHeight = font.getHeight();
   public static int spaceWidth = font.charWidth(' ');
   public static int charWidth = font.charWidth('0');
   public static int margin = 2;
   public static int bottomPadding = 0;

   public static int textColor = 0x3086f0;
   public static int highlightColor = 0x012d7b;
   public static int frameColor = 0x314b74;
   public static int shadowColor = 0x555555;
   public static int backgroundColor = 0xdbf1fc;
   public static int alignMode = 0;
   public static int layoutMode = 0;
   public static int primaryColor = 0x012d7b;
   public static int secondaryColor = 0x3086f0;
   public static int borderColor = 0x000000;
   public static int scrollTrackColor = 0x314b74;
   public static int thumbColor = 0xdbf1fc;
   public static int scrollMargin = 2;
   public static int paddingTop = 2;
   public static int paddingBottom = 2;
   public static final int LINE_HEIGHT = 14;
   public static final int SCROLLBAR_WIDTH = 5;
   public static final int MARGIN = 4;
   public static final int MENU_BOTTOM = 20;
   public static final int TEXT_HEIGHT = 1;
   public static final int TEXT_SPACING = 1;
   public static final int BAR_SIZE = 10;
   public static final int COLOR_DARK = 0x000000;
   public static final int COLOR_MENU_BACKGROUND = 0x314b74;
   public static final int COLOR_MENU_SELECTION = 0x8893a2;
   public static final int COLOR_MINIMAP_BACKGROUND = 0xfffefd;
   public static int lineSpacing = 14;

   /** Repaint every frame, not only on requestRedraw. */
   public boolean active;
   /** Frame length in ms that the loop sleeps out, and the cap on one frame's time. */
   public int frameLength = 50;
   public int maxFrameTime = 100;
   /** The screen's own clock, advanced by each frame's time. */
   public long currentTime = 0L;

   public MenuScreen(boolean active) {
      this.active = active;
   }

   public void onShow() {
      this.layout();
   }

   public void onHide() {
   }

   public void onResume() {
   }

   public void onPause() {
   }

   public void layout() {
   }

   public abstract void onTick();

   public abstract void paint(Graphics g);

   public abstract void onKeyPressed(int keys, int keyCode);

   public final void requestRedraw() {
      TextWrapper.instance.requestRepaint();
   }

   /**
    * Draws one line in the menu font, outlined, and returns its width. With g null it only
    * measures.
    */
   public static int drawText(Graphics g, String s, int x, int y, int anchor) {
      if(s == null) {
         return 0;
      }

      int width = font.stringWidth(s);
      if(g != null) {
         x = left(x, width, anchor);
         y = top(y, fontHeight, anchor);
         g.setFont(font);
         g.setColor(highlightColor);
         for(int d = 0; d < 4; ++d) {
            // Java's % keeps the sign of the left operand, so d = 0..3 gives offsets (-1,0),
            // (0,-1), (1,0), (0,1): four copies, one pixel to each side, form the outline under
            // the text.
            g.drawString(s, x + (d - 1) % 2, y + (d - 2) % 2, Graphics.TOP | Graphics.LEFT);
         }

         g.setColor(textColor);
         g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
      }

      return width;
   }

   /**
    * Draws one region of an image at an anchor; anchor 0 means TOP|LEFT. The part of the region
    * outside the image is left out.
    */
   public static void drawSprite(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
      x = left(x, w, anchor);
      y = top(y, h, anchor);
      // A region that starts left of the image moves the destination right by the same amount, so
      // the visible pixels stay where they would have been.
      if(srcX < 0) {
         x -= srcX;
         w += srcX;
         srcX = 0;
      }

      if(srcY < 0) {
         y -= srcY;
         h += srcY;
         srcY = 0;
      }

      // After clipping, w or h can be zero or negative when the region lies wholly outside the
      // image; then nothing is drawn.
      w = Math.min(w, img.getWidth() - srcX);
      h = Math.min(h, img.getHeight() - srcY);
      if(w > 0 && h > 0) {
         g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** The left edge of a box w wide whose anchor point is at x. */
   private static int left(int x, int w, int anchor) {
      // HCENTER is tested before RIGHT. w / 2 rounds toward zero, so an odd width puts the extra
      // pixel right of x.
      return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
   }

   /** The top edge of a box h high whose anchor point is at y. */
   private static int top(int y, int h, int anchor) {
      return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
   }

   /**
    * Fills a box with a gradient from c1 at the edge side (LEFT, RIGHT or TOP) to c2 at the other,
    * in bands of band pixels.
    */
   public static void drawRectAlpha(Graphics g, int x, int y, int w, int h, int c1, int c2, int band, int edge) {
      // Any edge other than TOP runs the gradient across the width.
      int length = edge == Graphics.TOP ? h : w;
      // band must be positive, or i never advances.
      for(int i = 0; i < length; i += band) {
         // The last band can be narrower than band.
         int size = Math.min(band, length - i);
         int color = 0;
         for(int shift = 0; shift < 24; shift += 8) {
            int from = c1 >> shift & 255;
            // The shift binds after the sum. Each band takes the colour at i / length, so the last
            // band falls short of c2. Example: channel 0 to 255 over length 10 gives 127 at i = 5.
            // A length of 0 skips the loop, so there is no division by zero.
            color |= from + ((c2 >> shift & 255) - from) * i / length << shift;
         }

         g.setColor(color);
         if(edge == Graphics.TOP) {
            g.fillRect(x, y + i, w, size);
         } else {
            g.fillRect(edge == Graphics.LEFT ? x + i : x + w - i - size, y, size, h);
         }
      }
   }

   /** The colour at percent of its brightness; 0 is black. */
   public static int fadeColor(int color, int percent) {
      // Each channel scales on its own. Example: 0x3086f0 at 50 becomes 0x184378.
      return (color >> 16 & 255) * percent / 100 << 16 | (color >> 8 & 255) * percent / 100 << 8 | (color & 255) * percent / 100;
   }

   /**
    * Draws the lines from cursor that fit in the box (0 sizes: the whole screen), aligned by
    * anchor, and returns the cursor clamped to what can scroll. A line "|n" is a gap of n pixels.
    */
   public final int drawTextLines(Graphics g, String[] lines, int cursor, int x, int y, int w, int h, int anchor, boolean box) {
      // Only w is tested; any h passed with a zero w is replaced.
      if(w == 0) {
         w = 176;
         h = 208;
      }

      // Whole screen: (208 - 4) / 14 = 14 rows. The row count assumes every line is LINE_HEIGHT
      // high, gap lines included.
      int rows = (h - 2 * scrollMargin) / LINE_HEIGHT;
      // The upper clamp runs first, so with fewer lines than rows the lower clamp leaves the
      // cursor at 0.
      if(cursor > lines.length - rows) {
         cursor = lines.length - rows;
      }

      if(cursor < 0) {
         cursor = 0;
      }

      int end = Math.min(lines.length, cursor + rows);
      int height = 0;
      for(int i = cursor; i < end; ++i) {
         height += rowHeight(lines[i]);
      }

      int slide = 0;
      if((anchor & Graphics.VCENTER) != 0) {
         // slide can be negative when the gaps make the lines taller than the box.
         slide = (h - 2 * scrollMargin - height) / 2;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         slide = h - 2 * scrollMargin - height;
      }

      this.drawGauge(g, cursor, lines.length, rows, x, y, slide, w, h, box);
      // The text area gives up the scroll bar's width only when the bar is drawn.
      int textWidth = w - (rows < lines.length ? scrollMargin + SCROLLBAR_WIDTH : 0);
      int textX = x + ((anchor & Graphics.HCENTER) != 0 ? textWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? textWidth - margin : margin);
      y += slide + scrollMargin;
      for(int i = cursor; i < end; ++i) {
         if(!lines[i].startsWith("|")) {
            drawText(g, lines[i], textX, y, anchor & (Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
         }

         y += rowHeight(lines[i]);
      }

      return cursor;
   }

   /** The height of one line of drawTextLines: a line "|n" is a gap of n pixels. */
   private static int rowHeight(String line) {
      // Anything after "|" must be a decimal integer, or parseInt throws NumberFormatException.
      return line.startsWith("|") ? Integer.parseInt(line.substring(1)) : LINE_HEIGHT;
   }

   /**
    * Draw a scroll bar, optionally inside a box.
    */
   public final void drawGauge(Graphics g, int value, int levels, int rows, int x, int y, int slide, int width, int height, boolean box) {
      if (box) {
         // Edges 4 and 8 are Graphics.LEFT and RIGHT, so each half starts with the first colour at
         // its outer side and the halves meet in the second colour at the centre.
         drawRectAlpha(g, x, y, width / 2, height, 77179, 3180272, 3, 4);
         drawRectAlpha(g, x + width / 2, y, width / 2, height, 77179, 3180272, 3, 8);
         g.setColor(borderColor);
         g.drawRect(x - 1, y, width, height - 1);
      }
      // The bar is only drawn when not all levels fit in the visible rows.
      if (rows < levels) {
         x += width - (scrollMargin + SCROLLBAR_WIDTH);
         y += slide + scrollMargin + paddingTop;
         // Example: rows 14, levels 20, padding 2 and 2 gives track 192. The thumb is 14 * 190 /
         // 20 + 1 = 134, cut to 133 below. At the last cursor, 6, it starts at y + 58 and ends at
         // y + 191, inside the 192-pixel track.
         int track = rows * LINE_HEIGHT - paddingTop - paddingBottom,
                 thumb = rows * (track - 2) / levels + 1;
         int pos = (value * (track - 2) / levels + y + 1);
         // One pixel less thumb when the length divides evenly, so it does not overrun the
         // track.
         if (rows * (track - 2) % levels == 0) {
            thumb--;
         }
         g.setColor(box ? scrollTrackColor : secondaryColor);
         g.fillRect(x, y, SCROLLBAR_WIDTH, track);
         g.setColor(box ? thumbColor : primaryColor);
         g.fillRect(x + 1, pos, SCROLLBAR_WIDTH - 2, thumb);
      }
   }
}
