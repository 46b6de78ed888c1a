/*
 * Shows either a wrapped text panel or a centred image, and turns some key presses into a fade-out
 * before handing the key to the game. state runs 0 for fade-in, 1 for shown, 2 for fade-out, then
 * 3, where ticks and keys do nothing; a non-interactive panel starts at 1.
 */
package racer2;

import engine.TextWrapper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel extends engine.MenuScreen {

	public int cursor = 0;	
	public int anchor = 0;

	public long lastTick = currentTime;
	public int repeatDelay = 300;

	private String[] lines = null;
	int state = 0;
	int stateTime = 0;
	int stateDuration = 1200;
	private int pendingKey;
	public RacerMain game = null;
	private boolean interactive;
	Image image;
	private boolean paused;

	public DialogPanel(boolean interactive) {
		super(false);
		this.interactive = interactive;
		if (!interactive) state = 1;
	}

	public final void setImage(Image img) { 
		this.image = img; 
		interactive = false; 
	}

	public final void setText(String text, int anchor) {
		if (text != null) { lines = TextWrapper.wrapText(text, 176, true); }
		// The anchor aligns the text lines; the line cursor keeps its value.
		this.anchor = anchor;
	}

	public final void onKeyPressed(int keyState, int keyCode) {
		if (state != 1) return;
		// Bit 0x40 moves the line cursor down and bit 2 moves it up, never below zero.
		if ((keyState & 0x40) != 0) cursor++;
		else if ((keyState & 2) != 0) {
			if (--cursor < 0) cursor = 0;
		}
		if (game != null && !paused) {
			// Keys 0x2000 or 0x4000, or 0x100 when there is no text, are held back and start the
			// fade-out; other keys go straight to the game. While paused, only the cursor moves.
			if ( ((keyState & 0x2000) != 0 || (keyState & 0x4000) != 0) 
			|| ((keyState & 0x100) != 0 && lines == null) ) {
				pendingKey = keyState;
				state = 2;
			} else game.handleInput(0, keyState, false);
		}
		lastTick = currentTime;
		requestRedraw();
	}

	public final void onTick() {
		// Holding a cursor key repeats it every repeatDelay ms.
		if (currentTime - lastTick > repeatDelay) {
			if ((keyStates & 0x40) != 0) {
				cursor++;
				requestRedraw();
			} else if ((keyStates & 2) != 0) {
				if (--cursor < 0) cursor = 0;
				requestRedraw();
			}
			lastTick = currentTime;
		}

		stateTime += frameTime;
		switch (state) {
		case 0:
			if (stateTime >= stateDuration) { state = 1; stateTime = 0; }
			requestRedraw();
			return;
		case 1:
			stateTime = 0;
			return;
		case 2:
			// The held key is passed on with true once the fade ends, or at once when the panel is
			// not interactive or has no text. State 2 is only entered while game is set.
			if (stateTime >= stateDuration || !interactive || lines == null)
				{ state++; game.handleInput(0, pendingKey, true); }
			requestRedraw();
			return;
		}
	}

	public final void paint(Graphics g) {
		if (interactive) switch (state) {
		case 0:
			// Fade percentage from 0 to 100 over stateDuration.
			SplashScreen.drawFade(g, 100 * stateTime / stateDuration);
			break;
		case 1: 
			SplashScreen.drawPanel(g);
			break;
		case 2:
			SplashScreen.drawFade(g, 100 - 100 * stateTime / stateDuration);
			break;
		} else { // not interactive, draw the image centred
			g.setColor(backgroundColor);
			g.fillRect(0, 0, 176, 208);
			if (image != null) {
				// Anchor 3 is HCENTER | VCENTER, which centres the image on the 176x208 screen.
				drawSprite(g, image, 0, 0, image.getWidth(), image.getHeight(), 88, 104, 3);
			}
		}
		if (state == 1 && lines != null) {
			// The cursor takes whatever value drawTextLines returns.
			cursor = drawTextLines(g, lines, cursor, 0, 0, 0, 0, anchor, false);
		}
	}

	public final void setPaused(boolean p) { paused = p; }

}
