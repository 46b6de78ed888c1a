/*
 * Shows a level picker whose content slides sideways between levels, with the background and title
 * bar fading in and out. A tick-driven state field sequences it: state 0 slides the current level
 * in, 1 waits for keys, 2 slides it out, and 3 either loads the chosen level and returns to 0 or,
 * after key bit 0x4000, forwards that key to main. Single mode draws a preview sprite, picture,
 * best time and lap count; the other mode lists best lap and race times. layout() creates the
 * preview sprite that state 3 uses in single mode.
 */
package racer2;

import engine.FixedPointMath;
import engine.MenuScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMenu extends MenuScreen {
	public RacerMain main=null;
    /**
     * Animation state: 0 slide in, 1 idle and accepting keys, 2 slide out, 3 apply the outcome;
     * onTick advances it and paint reads it.
     */
    int state=0;
    int timer=0;
    /**
     * Length of each slide in frameTime units; timer counts up to it, and it is the divisor of
     * every fade and offset ramp.
     */
    int duration=400;
    private int lastKey;
    /**
     * level is what gets drawn; cursor is the pending choice, copied into level only when a
     * slide-out finishes. Both are static, so they keep their values across menu instances.
     */
    public static int level=0;
    public static int cursor=0;
    Image picture;
    boolean forward=true;
    Sprite previewSprite=null;
    Sprite arrows;
    int spacing;
    int pictureSpace=80; // Vertical space for level preview image
    int spriteHeight=0;
    /**
     * True during the opening slide and the exit started by key bit 0x4000, when the background
     * and title bar fade too; cursor moves clear it so only the content slides.
     */
    boolean transitioning=true;
    private boolean singleMode;
    private int rowHeight=21;

	public LevelMenu(boolean inGame){
        super(false);

        singleMode=inGame;
        // In single mode level 0 is chosen only once introSeen is set; otherwise the menu starts
        // at the saved levelIndex, falling back to 1.
        if(inGame){
            if(RacerMain.introSeen){
                level=0;
                cursor=0;
            }else{
                level=1;
                cursor=1;
            }
            loadPicture(level);
        }else{
            if(RacerMain.levelIndex>0){
                level=RacerMain.levelIndex;
                cursor=RacerMain.levelIndex;
            }
            else{
                level=1;
                cursor=1;
            }
        }
        if(RacerMain.fontImage==null)RacerMain.fontImage=RacerMain.instance.loadImage(6);
        if(RacerMain.smallFontImage==null)RacerMain.smallFontImage=RacerMain.instance.loadImage(8);

        Image arrowsImage=RacerMain.instance.loadImage(5);
        // Halving the sheet's width gives two frames: 0 is the left arrow and 1 the right, as
        // drawTitleBar uses them.
        arrows=new Sprite(arrowsImage, arrowsImage.getWidth()/2, arrowsImage.getHeight());
	}

    private void loadPicture(int level){
        picture=RacerMain.instance.loadImage(500+level);
    }
    

    public final void layout() {
    	if(singleMode){
            Image spriteImage=RacerMain.instance.loadImage(7);
            // A 3x2 sheet gives six frames: levels 1 to 5 use frames 0 to 4 and level 0 uses frame
            // 5.
            previewSprite=new Sprite(spriteImage, spriteImage.getWidth()/3, spriteImage.getHeight()/2);

            spriteHeight=previewSprite.getFrameHeight();
            // Splits the 208-pixel height left after the title row, three lines, the sprite, one
            // more line and the picture area into five equal gaps.
            spacing=(208-rowHeight-3*lineSpacing-spriteHeight-lineSpacing-pictureSpace)/(5);
            if(level>0){
                previewSprite.setFrame(level-1);
            }else{
                previewSprite.setFrame(5);
            }
        }else{
            // Title row plus six text lines, with the remaining height split into four gaps.
            spacing=(208-rowHeight-6*LINE_HEIGHT)/(4);
    	}
	}

	public final void onKeyPressed( int keyMask, int keyCode ) {
		// Keys are ignored while a slide runs, so a move cannot start before the previous one
		// ends.
		if(state!=1)return;
		if((keyMask&4)!=0){
			if(singleMode){
                            // Pre-decrement then wrap: single mode cycles 0..5, the other mode
                            // 1..5, so from 1 the non-single menu goes to 5.
                            cursor=--cursor<0?5:cursor;
            }else{
                    cursor=--cursor<1?5:cursor;
            }
			forward=false;
			transitioning=false;
			state=2;
		}else if((keyMask&0x20)!=0){
			// Wraps 5 to 0; outside single mode the next line turns that 0 into 1.
			cursor=++cursor%6;
                        if(!singleMode&&cursor==0)cursor=1;
			forward=true;
			transitioning=false;
			state=2;
		}
                if(main!=null){
		// These bits reach main at once, with the level currently shown and no animation.
		if(((keyMask&0x100)!=0) || ((keyMask&0x2000)!=0)){
            main.handleInput(level, keyMask, true);
		}else if((keyMask&0x4000)!=0){
			// Fade out, then pass the key on:
			forward=true;
			// Saved so state 3 can forward it once the fade-out ends.
			lastKey=keyMask;
			state=2;
			transitioning=true;
		}
                }
		requestRedraw();
	}

	public final void onTick() {
		timer+=frameTime;
		switch(state){
			case 0:
				if(timer>=duration){
					state=1;
					timer=0;
				}
				requestRedraw();
				break;
			case 1:
				// Just idle
				transitioning=false;
				timer=0;
				break;
			case 2:
				if(timer>=duration){
					// Commit the choice only after the old level has fully slid away, so paint
					// never shows the new level during the exit.
					level=cursor;
					state=3;
				}
				requestRedraw();
				break;
			case 3:
				if(transitioning){
					// On a key-triggered exit the saved key goes to main with level 0; state is
					// not changed here, so this runs on every tick spent in state 3.
					main.handleInput(0, lastKey, true);
				}else{
					timer=0;
					// Reload the picture and sprite frame for the new level before state 0 slides
					// it in with timer back at 0.
					if(singleMode){
						loadPicture(level);
						if(level>0){
							previewSprite.setFrame(level-1);
						}else{
							previewSprite.setFrame(5);
						}
					}
					state=0;
					requestRedraw();
				}
				break;
		}
		
	}

	public final void paint(Graphics g) {
		// Draw background:
		if(transitioning){
			switch(state){
				case 0:
					// Fade ramp 0 to 100 over the slide, e.g. timer 200 of 400 gives 50.
					SplashScreen.drawFade(g, 100*timer/duration);
					break;
				case 2:
					SplashScreen.drawFade(g, 100-100*timer/duration);
					break;
				case 3:
					SplashScreen.drawFade(g, 0);
					return;
				default:
					SplashScreen.drawPanel(g);
			}
		}else{
			SplashScreen.drawPanel(g);
		}
		// Draw contents:
		int center=88;
		switch(state){
			case 0:  // Transition in
				// FixedPointMath.divFixed gives a 16.16 fraction, so 65536 minus it is the remaining
				// part; at timer 0 the shift is 176, a full screen width, shrinking to 0.
				int shiftIn=FixedPointMath.floorToInt(176L*(65536L-FixedPointMath.divFixed(timer, duration)));
				if(forward)center=88+shiftIn;
				else center=88-shiftIn;
				break;
			case 1:
				break;
			case 2:  // Transition out
				// Offset grows from 0 to the full 176-pixel width; at timer 100 of 400 it is 44.
				// Forward moves content left, and state 0 then brings the next level in from the
				// right.
				int shiftOut=FixedPointMath.floorToInt(176L*FixedPointMath.divFixed(timer, duration));
				if(forward)center=88-shiftOut;
				else center=88+shiftOut;
				break;
			default:
				// State 3 with no exit pending: only the title bar is drawn, with anchor -88, so
				// its arrows and text sit off to the left while the bar, drawn at fixed x, stays.
				if(transitioning)return;
				drawTitleBar(g, -88, spacing);
                return;
		}
		if(singleMode){
			drawInfo(g, center);
		}else{
			drawPanel(g, center);
		}
	}

	private void drawPanel(Graphics g, int anchor) {
		int nextPos=spacing;
		int y=drawTitleBar(g, anchor, spacing);
		nextPos+=y;
		nextPos+=spacing;
		// 176-anchor mirrors the slide, so alternate lines move in from opposite sides; at anchor
		// 132 the mirrored x is 44, and both meet at 88 when idle.
		drawText(g, RacerMain.texts[83], 176-anchor, nextPos, 17);
		nextPos+=LINE_HEIGHT;
		drawText(g, RaceCanvas.formatTime(RacerMain.bestLapTimes[level][0]), anchor, nextPos, 17);
		nextPos+=LINE_HEIGHT+spacing;
		drawText(g, RacerMain.texts[84], 176-anchor, nextPos, 17);
		for(int n=0; n<3; n++){
			nextPos+=LINE_HEIGHT;
			// Alternates the three best times between the two sides.
			int x=n%2==0?anchor:176-anchor;
			drawText(g, RaceCanvas.formatTime(RacerMain.bestTimes[level][n]), x, nextPos, 17);
		}

	}

	private void drawInfo(Graphics g, int anchor) {
		int nextPos=spacing;
		int y=drawTitleBar(g, anchor, spacing);
		nextPos+=y;
		nextPos+=spacing;
		if(previewSprite!=null){
                    g.setColor(0xffffff);
                    // Two white rectangles, one a pixel wider on each side and one a pixel taller,
                    // frame the sprite while leaving its corners bare.
                    g.fillRect(176-anchor-previewSprite.getFrameWidth()/2-1, nextPos, previewSprite.getFrameWidth()+2, spriteHeight);
                    g.fillRect(176-anchor-previewSprite.getFrameWidth()/2, nextPos-1, previewSprite.getFrameWidth(), spriteHeight+2);
                    
                    previewSprite.setPosition(176-anchor-previewSprite.getFrameWidth()/2, nextPos);
                    previewSprite.paint(g);
		}
		nextPos+=spriteHeight;
		if(level>0){
                   // Level names start at texts[30], so level 1 uses texts[30]; level 0 draws no
                   // name but still gets the line of space.
                   drawText(g, RacerMain.texts[30+level-1], anchor, nextPos, 17);
		}
                nextPos+=LINE_HEIGHT;
		nextPos+=spacing;
		if(picture!=null){
			drawSprite(g, picture, 0, 0, picture.getWidth(), picture.getHeight(), anchor, nextPos+pictureSpace/2, 3);
		}
		nextPos+=spacing+pictureSpace;
		drawText(g, RacerMain.texts[87], 176-anchor, nextPos, 24);
		// Level 0 shows a dash in place of a best time.
		if(level!=0)drawText(g, RaceCanvas.formatTime(RacerMain.bestTimes[level][0]), 176-anchor, nextPos, 20);
		else drawText(g, " -", 176-anchor, nextPos, 20);
                nextPos+=lineSpacing;
                drawText(g, RacerMain.texts[88], anchor, nextPos, 24);
                drawText(g, ""+RacerMain.nLaps[level], anchor, nextPos, 20);
	}

	private int drawTitleBar(Graphics g, int anchor, int nextPos) {
            // Title bars:
            // Animate the fade in/out:
            int fade=0;
            int c1=0xfffefd;
            int c2=0x8893a2;
            // fade is worked out once and reused for all three colour pairs.
            if(transitioning){
                    if(state==0){
                            // Same 0..100 fade ramp as paint, so the bar fades in step with
                            // the background.
                            fade=100*timer/duration;
                    }else{
                            fade=100-100*timer/duration;
                    }
                    c1=fadeColor(c1, fade);
                    c2=fadeColor(c2, fade);
            }
            // Three bars are stacked, each inset one more pixel at top and bottom than the last.
            drawRectAlpha(g, 0, nextPos, 74, rowHeight, c1, c2, 4, 4);
            g.setColor(c2);
            // Left part at x 0, solid middle from 74, right part from 102, the outer parts 74
            // wide, together spanning the 176-pixel screen.
            g.fillRect(74, nextPos, 29, rowHeight);
            drawRectAlpha(g, 102, nextPos, 74, rowHeight, c1, c2, 4, 8);
            c1=0x9dafc9;
            c2=0x43392c;
            if(transitioning){
                    c1=fadeColor(c1, fade);
                    c2=fadeColor(c2, fade);
            }
            drawRectAlpha(g, 0, nextPos+1, 74, rowHeight-2, c1, c2, 4, 4);
            g.setColor(c2);
            g.fillRect(74, nextPos+1, 29, rowHeight-2);
            drawRectAlpha(g, 102, nextPos+1, 74, rowHeight-2, c1, c2, 4, 8);
            c1=0x022d7a;
            c2=0x000001;
            if(transitioning){
                    c1=fadeColor(c1, fade);
                    c2=fadeColor(c2, fade);
            }
            drawRectAlpha(g, 0, nextPos+2, 74, rowHeight-4, c1, c2, 2, 4);
            g.setColor(c2);
            g.fillRect(74, nextPos+2, 29, rowHeight-4);
            drawRectAlpha(g, 102, nextPos+2, 74, rowHeight-4, c1, c2, 2, 8);
            // Arrow on the left
            arrows.setFrame(0);
            // Arrows sit at anchor-88 and at anchor+88 minus their width, so at the idle anchor 88
            // they touch the screen edges and during a slide they move with the text.
            arrows.setPosition(anchor-88, nextPos+(rowHeight)/2-arrows.getFrameHeight()/2);
            arrows.paint(g);
            // Arrow on the right
            arrows.setFrame(1);
            arrows.setPosition(anchor+88-arrows.getFrameWidth(), nextPos+(rowHeight)/2-arrows.getFrameHeight()/2);
            arrows.paint(g);
            // Titles start at texts[45] and are indexed by level, so level 0 also has one.
            RacerMain.drawText(g, RacerMain.texts[45+level].toUpperCase(), anchor, nextPos-1, 17);
            // Drawing after the title bar uses the whole 176x208 screen as its clip.
            g.setClip(0, 0, 176, 208);
            // Callers add this to their running y.
            return rowHeight;
	}
}
