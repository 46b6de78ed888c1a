/*
 * A full-screen GameCanvas base that rewrites raw key codes before any subclass sees them.
 * keyPressed, keyReleased and keyRepeated each pass the code through translateMotoKeyToNokiaFull
 * and then call the matching upper-case hook, which does nothing here and is overridden by
 * subclasses. getGameAction, getWidth and getHeight also replace the platform's own answers with
 * fixed tables and sizes.
 */
package com.telrivia.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {

   public GAMECANVAS(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
      this.setFullScreenMode(true);
   }

   /**
    * Each listed code maps to the same result whether it arrives positive or negative, so 21 and
    * -21 both become -6; any other code passes through unchanged.
    */
   private int translateMotoKeyToNokiaFull(int keyCode) {
      switch(keyCode) {
         case -22:
         case 22:
            return -7;
         case -21:
         case 21:
            return -6;
         case -20:
         case 20:
            return -5;
         case -6:
         case 6:
            return -2;
         case -5:
         case 5:
            return -4;
         case -2:
         case 2:
            return -3;
         case -1:
         case 1:
            return -1;
         default:
            return keyCode;
      }
   }

   public void KEYPRESSED(int keyCode) {
   }

   public void keyPressed(int keyCode) {
      this.KEYPRESSED(this.translateMotoKeyToNokiaFull(keyCode));
   }

   public void KEYRELEASED(int keyCode) {
   }

   public void keyReleased(int keyCode) {
      this.KEYRELEASED(this.translateMotoKeyToNokiaFull(keyCode));
   }

   public void KEYREPEATED(int keyCode) {
   }

   public void keyRepeated(int keyCode) {
      this.KEYREPEATED(this.translateMotoKeyToNokiaFull(keyCode));
   }

   // Maps arrow, fire and keypad codes to the game actions UP, LEFT, RIGHT, DOWN and FIRE.
   public int getGameAction(int keyCode) {
      switch(keyCode) {
         case -5:
         case 53:
            return FIRE;
         case -4:
         case 54:
            return RIGHT;
         case -3:
         case 52:
            return LEFT;
         case -2:
         case 56:
            return DOWN;
         case -1:
         case 50:
            return UP;
         default:
            return 0;
      }
   }

   /**
    * Fixed values that ignore the real canvas size; TextWrapper places its soft labels against the
    * same 176 width.
    */
   public int getWidth() {
      return 176;
   }

   public int getHeight() {
      return 204;
   }
}
