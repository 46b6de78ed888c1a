/*
 * Simulates one car in fixed point with 10 fractional bits. step advances velocity, position, tile
 * surface, box collision, particles, heading and spin state by a time slice, and draw then renders
 * trails, particles and the clipped sprite from the state step left. Headings are indexes 0..63
 * into the 64-entry trig tables, and y grows downward, so forward motion uses cos for x and -sin
 * for y. The tile type is the top four bits of a TileMap.tiles cell, read at pixel/8, and it picks
 * acceleration and drag from surfaceTable. Steering comes from setSteering or steerToward, and
 * both are ignored while a spin runs.
 */
package racer2;

import engine.MenuScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarPhysics {

	/**
	 * Sine of heading*360/64 degrees, scaled so that 1024 is 1.0; cosTable is the same curve
	 * shifted by 16 entries.
	 */
	static final short[] sinTable = { 
		0, 100, 199, 297, 391, 482, 568, 649, 724, 791, 851, 903, 946, 979, 1004, 1019, 1024, 1019, 1004, 979, 
		946, 903, 851, 791, 724, 649, 568, 482, 391, 297, 199, 100, 0, 
		-100, -199, -297, -391, -482, -568, -649, -724, -791, -851, -903, -946, -979, -1004, -1019, -1024, -1019, -1004, -979, 
		-946, -903, -851, -791, -724, -649, -568, -482, -391, -297, -199, -100 };

	static final short[] cosTable = { 
		1024, 1019, 1004, 979, 946, 903, 851, 791, 724, 649, 568, 482, 391, 297, 199, 100, 0, 
		-100, -199, -297, -391, -482, -568, -649, -724, -791, -851, -903, -946, -979, -1004, -1019, -1024, -1019, -1004, -979, 
		-946, -903, -851, -791, -724, -649, -568, -482, -391, -297, -199, -100, 0, 
		100, 199, 297, 391, 482, 568, 649, 724, 791, 851, 903, 946, 979, 1004, 1019 };

	/**
	 * Samples read by distanceAt, one for every 100 whole units of its input.
	 */
	static final short[] arcTable = { 0, 320, 452, 554, 640, 715, 783, 846, 905, 960, 1011, 1061, 1108, 1153, 1197, 1239, 1280, 1319, 1357, 1394, 1431, 1466, 1500 };


	// fixed point values with 10 fractional bits
	long angle, velX, velY, posX, posY;

	/**
	 * heading is angle>>10 wrapped to 0..63; steering is 0 or ±20 in this code; boostTime counts
	 * ms since steering last changed and is capped at 1500 while turning.
	 */
	int heading = 0, steering, boostTime;

	/**
	 * {accel, drag} pairs, indexed by the tile type under the car.
	 */
	static final long[][] surfaceTable = { 
		{ 300, 60 }, { 120, 50 }, { 200, 50 }, { 60, 23 }, { 100, 30 }, { 100, 100 }, { 220, 56 }, { 60, 15 }, { 60, 50 }, { 60, 15 } 
	};
	/**
	 * Trail line colour for each tile type, indexed by the tile under the previous trail point.
	 */
	static final int colors[] = { 0x222222, 0x705732, 0x503820, 0x7CCCFF, 0xFFCF27, 0xFF0000, 0x666666, 0, 0x222222, 0 };

	/**
	 * power scales acceleration, with 1024 meaning 1.0; dragForce is recomputed on every step from
	 * the current speed.
	 */
	long power = 1024, accel = 0, drag = 0, dragForce;

	int steerTarget = 0;

	public boolean turbo = false;
	boolean trailDrawn = false;
	int[] prevTrail = new int[4], trail = new int[4];
	long lastHitTime = 0;
	boolean invulnerable = false, collided = false;
	private byte[] hitBox, hitBoxOther;
	boolean collidedFromTop = false;
	/**
	 * Each particle is {x, y, vx, vy, age, type}. An age of 0 marks a free slot, and type times
	 * five is its first effect frame.
	 */
	long[][] particles = new long[8][6];
	int particleIndex = 0, particleLife = 450, sinceParticle = 0, particleInterval = 75;
	int tile;
	boolean spinning, reverse;
	int spinStage = 0;
	long spinTime;
	int lastSteering;
	private Sprite effects;

	// rendering stuff
	Image sprites;
	int[] frames = null;
	int frame = 0;
	int columns = 0;
	/**
	 * Car hit rectangle as offsets inside the 16x16 sprite, whose top-left corner is drawX, drawY.
	 */
	int hitLeft = 2, hitTop = 2, hitRight = 14, hitBottom = 14, drawX, drawY;

	public CarPhysics(Image image, Sprite effect) {
		// An identity map over the sixteen heading frames; with columns at 1 the sheet is read as
		// a single column 16 pixels wide.
		frames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		this.columns = 1;
		this.sprites = image;
		effects = effect;
	}

	// moves the car by dt and updates its particles, heading and surface
	final void step(long dt) {

		// For 1200 ms after a hit, an invulnerable car runs on three quarters of the time slice.
		if (invulnerable && RaceCanvas.raceClock - lastHitTime < 1200) dt = dt * 3 / 4;

		if      (velX >  108000) velX =  108000;
		else if (velX < -108000) velX = -108000;
		if      (velY >  108000) velY =  108000;
		else if (velY < -108000) velY = -108000;

		boostTime += dt;

		// Drag grows with the square of speed: vx²+vy² in fixed point, times drag, each product
		// rescaled by >>10.
		dragForce = (drag * (((velX * velX) >> 10) + ((velY * velY) >> 10))) >> 10;
		// Thrust along the heading, minus drag split between the axes by each component's share of
		// |vx|+|vy|. The +1 keeps the divisor non-zero when the car is still.
		velX += ( ( ( ( (accel * power) >> 10) * cosTable[heading]) >> 10) - ( (dragForce * velX / (Math. abs(velX) + Math. abs(velY) + 1)) >> 10) ) * dt;
		velY += ( ( ( ( (accel * power) >> 10) * -sinTable[heading]) >> 10) - ( (dragForce * velY / (Math. abs(velX) + Math. abs(velY) + 1)) >> 10) ) * dt;

		// Moves in two half steps (dt/2000 each instead of dt/1000) and resolves walls and
		// blocking tiles after each axis, so tiles are checked twice per slice.
		for (int pass = 0; pass < 2; pass++) {
			posX += velX * dt / 2000;

			// keep car positions within the track boundaries
			if (posX >= ( (RaceCanvas.track.width - 16) << 10) ) {
				posX = (RaceCanvas.track.width - 16) << 10;
				velX = 0;
			} if (posX <= 16 << 10) {
				posX = 16 << 10;
				velX = 0;
			}

			// Tile under the car after the x move: the column is pixel x/8 and the row is pixel
			// y/8.
			tile = (TileMap.tiles[ ((int) posX >> 10) / 8][ ( (int) posY >> 10) / 8] >> 12) & 0xF;

			if (collided == false) {
				if (tile == 5) { // tile 5 blocks the car
					// Pushes the car one pixel out of a blocking tile, choosing the side by
					// whether the 4-pixel column index posX>>12 is even.
					if ( (posX >> 12) % 2 == 0) {
						posX -= 1 << 10;
					} else posX += 1 << 10;
					velX = 0;
					tile = TileMap.tiles[ ((int) posX >> 10) / 8][ ( (int) posY >> 10) / 8] >> 12 & 0xF;
				}
			} else if (collidedFromTop) {
				// Inside a box entered from the top or bottom, only x is held, to the box
				// interior. hitBox is in 8-pixel units, so <<13 turns it into fixed point pixels.
				if (posX >= ( (hitBox[0] + hitBox[2]) << 13) ) {
					posX = (hitBox[0] + hitBox[2]) << 13;
					velX = 0;
				} if (posX <= ( (hitBox[0] + 1) << 13) ) {
					posX = (hitBox[0] + 1) << 13;
					velX = 0;
				}
			}

			posY += velY * dt / 2000;

			if (posY >= ( (RaceCanvas.track.height - 16) << 10) ) {
				posY = (RaceCanvas.track.height - 16) << 10;
				velY = 0;
			} if (posY <= (16 << 10) ){
				posY = 16 << 10;
				velY = 0;
			}

			tile = TileMap.tiles[ ((int) posX >> 10) / 8][ ( (int) posY >> 10) / 8] >> 12 & 0xF;

			if (collided == false) {
				if (tile == 5) {
					if ( (posY >> 12) % 2 == 0) {
						posY -= 1 << 10;
					} else posY += 1 << 10;
					velY = 0;
					tile = TileMap.tiles[ ((int) posX >> 10) / 8][ ( (int) posY >> 10) / 8] >> 12 & 0xF;
				}
			} else if (collidedFromTop == false) {
				// Inside a box entered from the side, y is held between the box's inner top and
				// bottom edges.
				if (posY >= ( (hitBox[1] + hitBox[3]) << 13) ) {
					posY = (hitBox[1] + hitBox[3]) << 13;
					velY = 0;
				} if (posY <= ( (hitBox[1] + 1) << 13) ) {
					posY = (hitBox[1] + 1) << 13;
					velY = 0;
				}
			}
		}

		// Ages each live particle and moves it by its velocity per second; a particle older than
		// particleLife is freed.
		for (int i = 0; i < particles.length; i++) {
			if (particles[i][4] > 0) {
				particles[i][4] += dt;
				if (particles[i][4] > particleLife) particles[i][4] = 0;
				else {
					particles[i][0] += particles[i][2] * dt / 1000;
					particles[i][1] += particles[i][3] * dt / 1000;
				}
			}
		}

		drawX = ( ( (int) posX >> 10) - 8);
		drawY = ( ( (int) posY >> 10) - 8);

		sinceParticle += dt;
		// Emits dust at most once every particleInterval ms: on tiles 2, 3 and 4, or on tiles 0, 1
		// and 6 after a second of steady steering. Nothing is emitted while the car overlaps the
		// box it is in.
		if (sinceParticle > particleInterval && (tile == 3 || tile == 2 || tile == 4 || (boostTime >= 1000 && (tile == 1 || tile == 0 || tile == 6))) 
		&& !(collided && overlaps(hitBox))) {
			for (int i = 0; i < 2; i++) {
				// Round-robin slot, so a new particle overwrites the oldest once all eight are
				// used.
				particleIndex = ++particleIndex % particles.length;

				// Even slots start at heading+4 and odd slots at heading-4 (60), about six pixels
				// behind the car, one on each side.
				if (particleIndex % 2 == 0) {
					particles[particleIndex][0] = ( (int) posX - cosTable[ (heading + 4) % 64] * 6);
					particles[particleIndex][1] = ( (int) posY + sinTable[ (heading + 4) % 64] * 6);
				} else {
					particles[particleIndex][0] = ( (int) posX - cosTable[ (heading + 60) % 64] * 6);
					particles[particleIndex][1] = ( (int) posY + sinTable[ (heading + 60) % 64] * 6);
				}

				particles[particleIndex][4] = 1;

				// Tiles 3 and 4 throw particles sideways and back, 12 steps off the heading, plus
				// 1/64 of the car's reversed velocity. Other tiles just trail at a quarter of the
				// reversed velocity.
				if (tile == 3 || tile == 4) {
					if (tile == 3) particles[particleIndex][5] = 1;
					else particles[particleIndex][5] = 2;
					if (particleIndex % 2 == 0) {
						particles[particleIndex][2] = - (velX / 64) - (cosTable[ (heading + 12) % 64] * 8);
						particles[particleIndex][3] = - (velY / 64) + (sinTable[ (heading + 12) % 64] * 8);
					} else {
						particles[particleIndex][2] = - (velX / 64) - (cosTable[ (heading + 52) % 64] * 8);
						particles[particleIndex][3] = - (velY / 64) + (sinTable[ (heading + 52) % 64] * 8);
					}
				} else {
					if (tile == 2 || tile == 1) particles[particleIndex][5] = 3;
					else particles[particleIndex][5] = 0;
					particles[particleIndex][2] = velX / -4;
					particles[particleIndex][3] = velY / -4;
				}

				sinceParticle = 0;
			}
		}

		if (collided == false) {
			// Enters a box when the car overlaps its adjusted box but not its bounding box. Both
			// boxes are kept, and an adjusted box lying higher marks an entry from the top.
			for (int i = 0; i < RaceCanvas.boundingBoxes.length; i++) {
				if (overlaps(RaceCanvas.adjustedBoxes[i])
				&& overlaps(RaceCanvas.boundingBoxes[i]) == false) {
					collided = true;
					hitBox = RaceCanvas.boundingBoxes[i];
					hitBoxOther = RaceCanvas.adjustedBoxes[i];
					if (RaceCanvas.adjustedBoxes[i][1] < RaceCanvas.boundingBoxes[i][1]) collidedFromTop = true;
					else collidedFromTop = false;
					// Setting i to the length ends the scan at the first box entered.
					i = RaceCanvas.boundingBoxes.length;
				}
			}
		} else if (overlaps(hitBoxOther) == false) collided = false;

		if (steering != 0) {
			if (boostTime >= 1500) boostTime = 1500;
			// Turn rate grows with steady steering as steering*dt*(boostTime/500+1). For example,
			// 20 at dt 40 with boostTime 1500 adds 3200, about three heading steps.
			angle += steering * dt * ( (boostTime / 500) + 1);
		} else {
			// With no steering, each 100 ms banked in boostTime moves angle half a step toward the
			// nearest multiple of eight. Heading 6 gives (6+4)%8=2, which is below 4, so it rises
			// toward 8.
			while (boostTime >= 100) {
				boostTime -= 100;
				if ( ( (angle >> 10) + 4) % 8 > 4) angle -= 512;
				else if ( ( (angle >> 10) + 4) % 8 < 4) angle += 512;
			}
			trailDrawn = false;
		}	

		while (angle >> 10 >= 64) angle -= 65536;
		while (angle >> 10 < 0) angle += 65536;

		heading = (int) (angle >> 10);

		// hit box for the current heading
		switch ( ( (heading + 4) % 32) / 8) {

			// ((heading+4)%32)/8 sorts headings into four bands, and opposite directions share a
			// band. Band 0, around 0 and 32, is the wide low box; band 2 is the tall narrow one.
			case 0:
				hitLeft = 0;
				hitTop = 4;
				hitRight = 16;
				hitBottom = 12;
				break;
			case 1:
				hitLeft = 1;
				hitTop = 2;
				hitRight = 15;
				hitBottom = 13;
				break;
			case 2:
				hitLeft = 3;
				hitTop = 1;
				hitRight = 12;
				hitBottom = 14;
				break;
			case 3:
				hitLeft = 1;
				hitTop = 2;
				hitRight = 15;
				hitBottom = 13;
				break;
		}

		// Sixteen frames of four heading steps each, offset by eight; headings 61 to 63 and
		// heading 0 all give frame 8.
		setFrame((((heading + 3) >> 2) + 8) % 16);

		if (spinning) {

			// A spin from tile 7 (reverse) just runs for 830 ms. A spin from tile 9 flips the
			// steering sign at 103, 311 and 415 ms and ends at the third flip.
			spinTime += dt;

			if (reverse && spinTime > 830) spinning = false;

			if (reverse == false) switch (spinStage) {
				case 0:
					if (reverse == false && spinTime > 103) {
						if (steering == 20) steering = -20;
						else if (steering == -20) steering = 20;
						spinStage = 1;
					}
					break;
				case 1:
					if (reverse == false && spinTime > 311) {
						if (steering == 20) steering = -20;
						else if (steering == -20) steering = 20;
						spinStage = 2;
					}
					break;	
				case 2:
					if (reverse == false && spinTime > 415) {
						if (steering == 20) steering = -20;
						else if (steering == -20) steering = 20;
						spinStage = 0;
						spinning = false;
					}
					break;
			}
		}

		if (collided == false) {
			if (spinning == false) {
				int nextTile;
				// The surface is read only outside boxes and when not spinning. Tile 7 or 9 starts
				// a spin that turns in the last direction at the full 1500 boost rate, and during
				// a spin accel and drag keep their last values.
				if ( (nextTile = (TileMap.tiles[ ( ( (int) posX >> 10) / 8)][ ( ( (int) posY >> 10) / 8)] >> 12) & 0xF) == 7 || nextTile == 9) {
					if (nextTile == 7) reverse = true;
					else {
						reverse = false;
						spinStage = 0;
					}
					spinning = true;
					spinTime = 0;
					steering = lastSteering;
					boostTime = 1500;
				}
				accel = surfaceTable[nextTile][0];
				drag  = surfaceTable[nextTile][1];
			}
		} else {
			// Inside a box the surface counts as tile 0.
			accel = surfaceTable[0][0];
			drag  = surfaceTable[0][1];
		}
	}

	private boolean overlaps(byte[] box) {

		// box is bytes {x, y, w, h} in 8-pixel tiles, with inner edges at (x+1)*8 and (x+w)*8.
		// Because + binds tighter than <<, box[0]+1<<3 means (box[0]+1)<<3. The comparisons are
		// strict, so touching edges do not count.
		if ( (box[0] + 1 << 3) < drawX + hitRight && drawX + hitLeft < (box[0] + box[2]) << 3 && box[1] + 1 << 3 < drawY + hitBottom && drawY + hitTop < (box[1] + box[3]) << 3) return true;
		else return false;

	}

	public final void setSteering(int direction) {
		if (spinning) return;

		// A change of direction restarts boostTime, so turning begins again at the slowest rate.
		// The last non-zero direction is kept for spins.
		if (steering != direction) {
			boostTime = 0;
			steering = direction;
			if (steering != 0) lastSteering = steering;
		}
	}

	public final void steerToward(long goalX, long goalY) {
		if (spinning) return;

		steerTarget = 0;

		// aim for the centre of the goal tile
		goalX <<= 13;
		// <<13 turns a tile index into fixed point pixels (8 px per tile), and 4096 adds four
		// pixels.
		goalX += 4096;
		goalY <<= 13;
		goalY += 4096;

		steerTarget = angleTo(goalX, goalY);
		steerTarget -= heading;
		// wrap into 0-63
		steerTarget = (steerTarget + 64) % 64;

		// Differences of 1..31 steer with +20, which raises the heading; 32..63 steer with -20; 0
		// drives straight.
		if (steerTarget < 32 && steerTarget > 0) setSteering(20);
		else if (steerTarget >= 32) setSteering(-20);
		else setSteering(0);
	}

	/**
	 * Returns the angle to the goal, rounded to a multiple of 4 (sixteen directions).
	 */
	public final int angleTo(long goalX, long goalY) {

		// The slope is rise over run in fixed point, with y flipped so that up is positive. A goal
		// 10 pixels right and 10 up gives 1024, which passes 684 and yields 8; slopes from -203 to
		// 203 stay 0.
		int result = 0;
		long slope;

		// Same column: a goal below (larger y) is heading 48, and anything else, including the
		// car's own point, is 16.
		if (goalX == posX) {
			if (goalY > posY) result = 48;
			else result = 16;
		} else {
			// convert the slope to a 0-63 angle
			if ( (slope = ( (posY - goalY) << 10) / (goalX - posX) ) < -5147) result = 48;
			else if (slope < -1532) result = 52;
			else if (slope < -684) result = 56;
			else if (slope < -203) result = 60;
			else if (slope > 5147) result = 16;
			else if (slope > 1532) result = 12;
			else if (slope > 684) result = 8;
			else if (slope > 203) result = 4;

			// Slopes are read as if the goal lay to the right, so a goal on the left is turned
			// half a circle; a goal straight left has slope 0, so 0 becomes 32.
			if (goalX < posX) result = (32 + result) % 64;
		}
		return result;
	}

	/**
	 * Maps fixed point x to a plain integer: zero below 0, an interpolated arcTable up to 2100,
	 * then slopes of 220/1024 and 30/1024 per unit.
	 */
	public static final long distanceAt(long x) {

		if ( (x >> 10) < 0) return 0;

		// interpolate in the table below 2100, linear above
		if ( (x >> 10) < 2100) {
			int i = (int) (x >> 10) / 100;
			// Interpolates between samples i and i+1. For x = 150<<10, i is 1 and the result is
			// 320 + 132*51200/100>>10 = 320+66 = 386; i is at most 20, so i+1 stays inside the
			// table.
			return arcTable[i] + ( (arcTable[i + 1] - arcTable[i]) * ( (int) x - (i * 100 << 10)) / 100 >> 10);
		}
		else if ( (x >> 10) < 10000) return 1500 + ( ( ( (x >> 10) - 2100) * 220) >> 10);
		return 3200 + ( ( ( (x >> 10) - 10000) * 30) >> 10);
	}

	public final boolean collidesWith(CarPhysics other) throws NullPointerException {

		// Cars collide only when both are outside boxes, or both are inside the very same box
		// array, compared by reference.
		if (collided) {
			if (other.collided == false) return false;
			if (hitBox != other.hitBox) return false;
		} else if (other.collided) return false;

		// detect collision with the other car
		if (other.drawX + other.hitLeft < drawX + hitRight
		&& drawX + hitLeft < other.drawX + other.hitRight
		&& other.drawY + other.hitTop < drawY + hitBottom
		&& drawY + hitTop < other.drawY + other.hitBottom) return true;

		return false;
	}

	public final void draw(Graphics g) throws NullPointerException {

		// buffer the boost trail for this frame before drawing the sprite
		if (collided == false) {
			// draw trails into the skid layer
			if (boostTime > 600) {

				// Starting a trail zeroes both point buffers. Because trailDrawn is still false,
				// this frame only records points and draws no line.
				if (trailDrawn == false) for (int i = 0; i < 4; i++) prevTrail[i] = trail[i] = 0;

				// two trail points, either side of the car
				int anglePlus4 = (heading + 4) % 64;
				// The points sit four heading steps to either side of straight back, and cos/128
				// places them up to eight pixels from the centre.
				trail[0] = (int) (posX >> 10) - (cosTable[anglePlus4] / (128));
				trail[1] = (int) (posY >> 10) + (sinTable[anglePlus4] / (128));
				anglePlus4 = (heading + 60) % 64;
				trail[2] = (int) (posX >> 10) - (cosTable[anglePlus4] / (128));
				trail[3] = (int) (posY >> 10) + (sinTable[anglePlus4] / (128));

				// A segment is drawn only when a previous point exists and the new left point lies
				// inside the camera view.
				if (this.trailDrawn && trail[0] < RaceCanvas.cameraX + RaceCanvas.viewWidth && trail[1] < RaceCanvas.cameraY + RaceCanvas.viewHeight
				&& trail[0] > RaceCanvas.cameraX && trail[1] > RaceCanvas.cameraY) {
					TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);

					int tile = ( (TileMap.tiles[prevTrail[0] / 8][prevTrail[1] / 8] >> 12) & 0xF);
					// Tile 5 changes no colour, so its segment keeps the colour last set.
					if (tile != 5) TileMap.bufferGraphics.setColor(colors[tile]);

					TileMap.drawLine(prevTrail[0], prevTrail[1], trail[0], trail[1]);

					tile = ( (TileMap.tiles[prevTrail[2] / 8][prevTrail[3] / 8] >> 12) & 0xF);
					if (tile != 5) TileMap.bufferGraphics.setColor(colors[tile]);

					TileMap.drawLine(prevTrail[2], prevTrail[3], trail[2], trail[3]);
				}
				for (int i = 0; i < 4; i++) prevTrail[i] = trail[i];
				this.trailDrawn = true;
			}
		} else this.trailDrawn = false;

		for (int i = 0; i < particles.length; i++) {
			if (particles[i][4] > 0) {
				// The frame is the type's first of five plus the age scaled to 0..4; age 226 of
				// 450 gives 225*5/450 = 2.
				effects.setPosition( (int) (particles[i][0] >> 10) - 3, (int) (particles[i][1] >> 10) - 2);
				// frame by particle type and age
				effects.setFrame( (int) ( (5 * particles[i][5]) + ( (particles[i][4] - 1) * 5 / particleLife)) );
				effects.paint(g);
			}
		}

		// blink while invulnerable
		if (invulnerable && RaceCanvas.raceClock - lastHitTime < 1200
		&& (RaceCanvas.raceClock - lastHitTime) / 200 % 2 == 1) return;
		else if (RaceCanvas.raceClock - lastHitTime > 1200) invulnerable = false;

		// clip to screen
		int tLeft = 16 * (frames[frame] % columns), tTop = 16 * (frames[frame] / columns);

		// tLeft and tTop pick the frame cell. The sprite's top is clamped to the clip's y, and the
		// source row and height are cut by the same amount.
		int tY, cY, tX, cX, tWidth, tHeight; 
		cY = drawY < g.getClipY() ? g.getClipY() : drawY; 
		tY = tTop + cY - drawY;
		tHeight = 16 - (tY - tTop);
		cX = drawX; 
		tX = tLeft; 
		tWidth = 16;

		// clip against the box the car is inside
		if (collided && overlaps(hitBox)) {

			// Inside a box, only the part outside the edge crossed on entry is drawn: above the
			// inner top or below the inner bottom for a vertical entry, left of the inner left or
			// right of the inner right otherwise. A sprite wholly inside draws nothing.
			if (collidedFromTop) {
				if (drawY <= hitBox[1] + 1 << 3) {
					tY = tTop;
					cY = drawY;
					tHeight = (hitBox[1] + 1 << 3) - cY; 
				} else {
					if ( (drawY + 16) < ( (hitBox[1] + hitBox[3]) << 3) ) return;
					cY = (hitBox[1] + hitBox[3]) << 3;
					tY = tTop + (cY - drawY);
					tHeight = 16 - (cY - drawY); 
				}
			} else {
				if (cX <= hitBox[0] + 1 << 3) {
					tX = tLeft;
					cX = drawX;
					tWidth = (hitBox[0] + 1 << 3) - cX; 
				} else {
					if ( (cX + 16) < ( (hitBox[0] + hitBox[2]) << 3) ) return;
					cX = (hitBox[0] + hitBox[2]) << 3;
					tX = tLeft + (cX - drawX);
					tWidth = 16 - (cX - drawX); 
				}
			}
		} else {
			// clip to top of screen
			if (drawY < RaceCanvas.cameraY + 1) {
				// Rows above cameraY+1 are cut off, and a sprite entirely above that line draws
				// nothing.
				cY = RaceCanvas.cameraY + 1;
				tY = tTop + RaceCanvas.cameraY - drawY + 1;
				tHeight = 16 - (tY - tTop); 
				if (tHeight < 0) return;
			}
		}

		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		MenuScreen.drawSprite(g, sprites, tX, tY, tWidth, tHeight, cX, cY, 20);

	}

	private void setFrame(int frame) {

		// Frames out of range throw; step always passes a value in 0..15.
		if (frame >= 0 && frame < frames.length) this.frame = frame;
		else throw new IndexOutOfBoundsException();
	}

	public final void setHeading(int heading) {
		// Sets the angle to the start of the given heading step; heading itself follows on the
		// next step.
		angle = heading << 10;
	}
}
