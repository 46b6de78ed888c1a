/*
 * Runs the opening title sequence as a phase counter advanced by onTick: load the backdrop,
 * brighten then darken a solid fill over it, fade in the blue panel, slide in the title and then
 * the car, wait for a key, slide both out, then free the images and sounds and switch RacerMain to
 * state 4. phaseTime collects frameTime, and several phases end after 1200 of those units; paint
 * chooses what to draw from the same phase and phaseTime. drawPanel and drawFade are static so
 * LevelMenu shares the background.
 */
package racer2;

import engine.FixedPointMath;
import engine.MenuScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SplashScreen extends MenuScreen implements PlayerListener{
	/**
	 * 0 load, 1 brighten, 2 darken, 3 panel fade-in, 4 title in, 5 car in, 6 wait for a key, 7
	 * exit, 8 clean up.
	 */
	private int phase=0;
	private int phaseTime=0;
	/**
	 * RGB fill colour for phases 1 and 2; a step of 0x070707 adds 7 to each channel at once.
	 */
	private int brightness=0;
	private boolean musicStarted=false;
	private boolean visible=true;
	Image backgroundImage;
	Image titleImage;
	Image carImage;
	private int engineSoundId;
	private int titleMusicId;
	int titleY=52;
	int carY=138;

	public SplashScreen(){
		super(false);
	}
	public final void onShow() {
		// Nothing to do
	}

	public final void onTick(){
		// Any exception, including an interrupted sleep, ends the tick silently, leaving the phase
		// where it was when thrown.
		try{
			phaseTime+=frameTime;
			switch(phase){
				case 0:
					backgroundImage=RacerMain.instance.loadImage(2);
					// Play engine startup sample
                                        if(RacerMain.soundEnabled){
                                            // Only loaded here; it is played in phase 1 once the
                                            // title images have loaded.
                                            engineSoundId  = SoundManager.loadSound("/motor.wav", (byte)0);
					}
					phase++;
					break;
				case 1:  // Brighten the backdrop
					if(phaseTime>10){
						// One step per tick after more than 10 units; from 0, 36 steps reach
						// 0xfcfcfc and the 37th passes 0xffffff, ending the phase.
						brightness+=0x070707;
						if(brightness>0xffffff){
                                                    // Taken before loading, so the hold below counts the
                                                    // time spent loading images and sounds.
                                                    long startTime=System.currentTimeMillis();
                                                    if(!musicStarted){
                                                        requestRedraw();
							titleImage=RacerMain.instance.loadImage(3);
							carImage=RacerMain.instance.loadImage(4);
							if(RacerMain.soundEnabled){
	                                                    // Play music, queued behind the engine sound if there is one
	                                                    if(engineSoundId>0)SoundManager.playSound(engineSoundId, 1);
	                                                    titleMusicId=SoundManager.loadSound("/title.mid", (byte)4);
	                                                    if(engineSoundId>0)SoundManager.playOrQueue(titleMusicId, -1);
	                                                    else SoundManager.playSound(titleMusicId, -1);
							}
                                                        musicStarted=true;
                                                    }
                                                    // Clamp the overshoot so phase 2 darkens from
                                                    // exactly white.
                                                    brightness=0xffffff;
                                                    phase++;
                                                    requestRedraw();

                                                    // Hold the screen for at least 1.5 seconds
                                                    long blockTime=System.currentTimeMillis()-startTime;
                                                    // Blocks the thread running onTick for the rest of
                                                    // the hold.
                                                    if(blockTime<1500)Thread.sleep(1500-blockTime);
						}
						requestRedraw();
                                                Thread.yield();
						phaseTime=0;
					}
					break;
				case 2:  // Darken the backdrop
					if(phaseTime>10){
						// Mirror of phase 1: from 0xffffff, 36 steps leave 0x030303 and the 37th
						// goes negative.
						brightness-=0x070707;
						if(brightness<0){
							brightness=0;
							backgroundImage=null; // Done the background image
							phase++;
						}
						requestRedraw();
                                                Thread.yield();
						phaseTime=0;
					}
					break;
				case 3:  // Wait before showing the title
					// Phases 3 to 5 each last just over 1200 units, and paint uses phaseTime/1200
					// as their progress.
					if(phaseTime>1200){
						phaseTime=0;
						phase++;
					}
					requestRedraw();
					break;
				case 4:  // Title slides in
					if(phaseTime>1200){
						phaseTime=0;
						phase++;
					}
					requestRedraw();
					break;
				case 5:  // Car slides in
					if(phaseTime>1200){
						phaseTime=0;
						phase++;
					}
					requestRedraw();
					break;
				case 6: // Title idles, waiting for input
					break;
				case 7: // Title and car leave the screen
					if(phaseTime>1200){
						// With visible false, paint draws nothing while phase 8 releases
						// resources.
						visible=false;
						phaseTime=0;
						phase++;
					}
					requestRedraw();
					break;
				case 8:
					// Remove the images:
					carImage=null;
					if(RacerMain.soundEnabled){
	                    SoundManager.stopAll();
	                    SoundManager.closeSound(engineSoundId);
	                    SoundManager.closeSound(titleMusicId);
					}
					// Hand over to RacerMain state 4 and clear the inherited active flag.
					RacerMain.instance.switchToState(4);
					active=false;
					break;
			}
		}catch(Exception e){}

	}

	public final void onKeyPressed( int keyMask, int keyCode ) {
		// Holding all four directions does not leave the title
		if((keyMask&4)==4 &&
			(keyMask&0x20)==32 &&
			(keyMask&2)==2 &&
			(keyMask&0x40)==64){
			return;
		}
		// Only the idle title takes a key, which starts phase 7 with phaseTime at 0.
		if(phase==6){
			// Set up fade out:
			phaseTime=0;
			brightness=0;
			phase++;
		}
	}

	/**
	 * LevelMenu also uses this as its idle background: a left gradient part, a solid middle strip
	 * and a right gradient part.
	 */
	public static void drawPanel(Graphics g) {
		// Background panel:
		drawRectAlpha(g, 0, 0, 74, 208, 0x012d7b, 0x3086f0, 2, 4);
		g.setColor(0x3086f0);
		g.fillRect(74, 0, 29, 208);
		drawRectAlpha(g, 102, 0, 74, 208, 0x012d7b, 0x3086f0, 2, 8);
	}

	public static void drawFade(Graphics g, int fade) {
		// Background panel:
		int c1=0x3086f0;
		int c2=0x012d7b;
		// Same colours in the same argument order as drawPanel, each passed through fadeColor with
		// a 0 to 100 ramp.
		c1=fadeColor(c1, fade);
		c2=fadeColor(c2, fade);
		drawRectAlpha(g, 0, 0, 74, 208, c2, c1, 2, 4);
		g.setColor(c1);
		g.fillRect(74, 0, 29, 208);
		drawRectAlpha(g, 102, 0, 74, 208, c2, c1, 2, 8);
	}

	public final void paint(Graphics g){
			if(visible){
				g.setClip(0,0,176,208);

				if(phase<1){
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					return;
				}else if(phase<3){
					// Clamp here too, since paint may run between the overshoot in onTick and its
					// clamp there.
					if(brightness>0xffffff)brightness=0xffffff;
					g.setColor(brightness);
					g.fillRect(0, 0, 176, 208);
					if(backgroundImage!=null)drawSprite(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 88, 104, 3);
                    return;
				}else if(phase<4){
					// Draw that same background
					drawFade(g, phaseTime*100/1200);
					return;
				}else if(phase<8){
					// Title and car offsets multiply (1 - t/1200)^3 by half the image height plus
					// the rest y, then by a sine of t/1200; the cube is 0 at t=1200, so each slide
					// ends exactly at its target.
					int newTitleY=0;
                    if(phase<7){
                        drawPanel(g);
                    }else{
						drawFade(g, 100-phaseTime*100/1200);
					}
					if(phase<5){
						// Coming on
						newTitleY=titleY-FixedPointMath.floorToInt(FixedPointMath.mulFixed(FixedPointMath.mulFixed(
								FixedPointMath.powFixed(FixedPointMath.divFixed(1200-phaseTime, 1200L), 3L), FixedPointMath.toFixed(titleImage.getHeight()/2+titleY)),
								FixedPointMath.sinFixed(FixedPointMath.mulFixed(514730L, FixedPointMath.divFixed(phaseTime, 1200L)))));
					}else if(phase<7){
						newTitleY=titleY;
					}else if(phase<8){
						// Going up
						newTitleY=-titleImage.getHeight()/2+FixedPointMath.floorToInt(FixedPointMath.mulFixed(FixedPointMath.mulFixed(
								FixedPointMath.powFixed(FixedPointMath.divFixed(1200-phaseTime, 1200L), 3L), FixedPointMath.toFixed(titleImage.getHeight()/2+titleY)),
								FixedPointMath.sinFixed(FixedPointMath.mulFixed(205892L, FixedPointMath.divFixed(phaseTime, 1200L)))));
					}
					// Centred at x 88, the middle of the 176-pixel screen.
					drawSprite(g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 88, newTitleY, 3);
					// Bring in the car after the title
					if(phase>=5){
						int newCarY;
						if(phase<6){
							// Coming on
							newCarY=carY+FixedPointMath.floorToInt(FixedPointMath.mulFixed(FixedPointMath.mulFixed(
									FixedPointMath.powFixed(FixedPointMath.divFixed(1200-phaseTime, 1200L), 3L), FixedPointMath.toFixed(carImage.getHeight()/2+carY)),
									FixedPointMath.sinFixed(FixedPointMath.mulFixed(514730L, FixedPointMath.divFixed(phaseTime, 1200L)))));
							// Overshoot above carY is cut to a third, e.g. raw 120 with carY 138
							// becomes 132.
							if(newCarY<carY)newCarY=carY-(carY-newCarY)/3;
						}else if(phase<7){
							newCarY=carY;
						}else{
								// Going off-screen
								newCarY=277+carImage.getHeight()/2-FixedPointMath.floorToInt(FixedPointMath.mulFixed(FixedPointMath.mulFixed(
								FixedPointMath.powFixed(FixedPointMath.divFixed(1200-phaseTime, 1200L), 3L), FixedPointMath.toFixed(carImage.getHeight()/2+carY)),
								FixedPointMath.sinFixed(FixedPointMath.mulFixed(205892L, FixedPointMath.divFixed(phaseTime, 1200L)))));
							}
						// By the end of phase 7 the car's y is 277 plus half its height, below the
						// 208-pixel screen, and the title's is minus half its height.
						drawSprite(g, carImage, 0, 0, carImage.getWidth(), carImage.getHeight(), 88, newCarY, 3);
					}

					// Press a button prompt
					if(phase==6)drawText(g, RacerMain.texts[8], 88, 203, 33);
                    return;
                }
			}
	}

	/**
	 * Player events are ignored.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
	}


}
