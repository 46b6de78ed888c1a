/*
 * Runs one race on a tile track. The constructor reads the level, places the cars and loads images
 * and music. onTick turns held keys into steering and passes elapsed time to updateRace, which
 * ranks cars, counts checkpoints and laps, resets stuck cars and steps the physics; paint draws
 * the HUD strip and the track view. gameState holds 1 for the start countdown, 2 for racing, 3 for
 * the waypoint-steered finish run, 4 for an info text, 6 for the results and 7 for a resume
 * countdown, while 5 and 20 unload the race. Positions shifted right by 10 give pixels, and a tile
 * is 8 pixels, so tile coordinates shifted left by 13 give positions.
 */
package racer2;

import java.io.DataInputStream;
import java.io.IOException;

import engine.FixedPointMath;
import engine.ImageScaler;
import engine.MenuScreen;
import engine.TextWrapper;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Racer2 game canvas.
 *
 * <p>
 * Runs the race loop: level loading, car updates, checkpoints, camera,
 * HUD rendering and the race state transitions.</p>
 */
public final class RaceCanvas extends MenuScreen
{
    /**
     * HUD position.
     */
    static int hudX = 0, hudY = 0, hudHeight = 20;

    /**
     * Track position.
     */
    static int trackX = 0, trackY = RaceCanvas.hudHeight;

    /**
     * View dimensions.
     */
    static int viewWidth = 176,
    viewHeight = 208 - hudHeight;

    /**
     * Index of the player's car, which is also the number of computer cars.
     */
    static int playerIndex = 0;

    /**
     * Race clock value at which each car last passed a checkpoint.
     */
    final long checkpointTimes[];

    /**
     * Lap times of the player.
     */
    long lapTimes[];

    /**
     * Laps started per car.
     */
    final int laps[];

    /**
     * Race position per car.
     */
    static int positions[];

    /**
     * Checkpoints passed per car and the waypoint each car steers to.
     */
    final int progress[], waypointIndex[];

    /**
     * Array of racing cars.
     */
    final CarPhysics cars[];

    /**
     * Array of last-updated positions.
     */
    final long lastPositions[][];

    /**
     * Time of last snapshot update.
     */
    long lastSnapshotTime;

    /**
     * Pending car reset flags.
     */
    boolean resetPending[];

    /**
     * Track mirroring.
     */
    boolean mirrored = false;

    /**
     * Game state.
     */
    int gameState = 1;

    /**
     * Saved game state on pausing.
     */
    int savedState = 1;

    /**
     * {@link TileMap TileMap} data.
     */
    static TileMap track;

    /**
     * State run time.
     */
    long stateTime,

    /**
     * Total race run time.
     */
    totalTime;

    /**
     * Game canvas activation flag.
     */
    static boolean active;

    /**
     * Checkpoint data.
     */
    byte[][] checkpoints,

    /**
     * Waypoint data.
     */
    waypoints;

    /**
     * Obstacle data.
     */
    public static byte boundingBoxes[][] = new byte[0][], adjustedBoxes[][] = new byte[0][];

    /**
     * Current lap time.
     */
    long lapTime = 0;

    /**
     * Time consumed of current race.
     */
    static long raceClock;

    /**
     * Speed shown on the speed bar.
     */
    static long speedLevel;

    /**
     * Start position on the track.
     */
    byte startX,

    /**
     * Start orientation.
     */
    startDirection,

    /**
     * Start position on the track.
     */
    startY,

    /**
     * Goal laps to be driven.
     */
    totalLaps;

    /**
     * Checkpoints compared while ranking the cars.
     */
    int curCheckpoint, otherCheckpoint;

    /**
     * Distances to the checkpoints while ranking the cars.
     */
    long dx, dy, dist, otherDist;

    /**
     * Visible track space.
     */
    static int cameraX,

    /**
     * Visible track space.
     */
    cameraY,

    /**
     * Visible track offset.
     */
    offsetX,

    /**
     * Visible track offset.
     */
    offsetY;

    /**
     * Map overview image.
     */
    static Image mapImage,

    /**
     * HUD sprites.
     */
    hudSprites,

    /**
     * Gauge image.
     */
    gaugeSprites,

    /**
     * Speed bar image.
     */
    speedBarSprites,

    /**
     * Traffic light image.
     */
    lightSprites,

    /**
     * Track finish image.
     */
    finishSprite,

    /**
     * Race position rankings.
     */
    rankSprites,

    /**
     * Race result image.
     */
    resultSprite;

    /**
     * String buffer for time printouts.
     */
    static final StringBuffer timeBuffer = new StringBuffer(30);

    /**
     * Last time shown on HUD time readout.
     */
    long shownTime;

    /**
     * Last position shown on HUD place readout.
     */
    int shownPlace = 0;

    /**
     * Last lap shown on the HUD readout.
     */
    int shownLap = 0;

    /**
     * Signals a required HUD refresh.
     */
    boolean hudDirty = true;

    /**
     * Time the resume countdown started.
     */
    long stateStart;

    /**
     * Track map scale factor.
     */
    int mapScale;

    /**
     * Horizontal offset of the map overview.
     */
    int mapOffset;

    /**
     * Sum of the player's lap times.
     */
    long raceTime;

    /**
     * Buffers for the zoomed view.
     */
    Image viewBuffer, scaleBuffer;

    /**
     * Race mode.
     */
    private int raceMode;

    /**
     * Set once the start music was started.
     */
    boolean musicStarted = false;

    /**
     * Reference to the midlet.
     */
    public RacerMain midlet;

    /**
     * MIDI music handles.
     */
    int countdownMusic, ingameMusic, endingMusic;

    /**
     * Scroll position of the info text.
     */
    private int infoScroll;

    /**
     * Angle between two colliding cars.
     */
    int collisionAngle;

    /**
     * Difference in velocity used to determine collision strength.
     */
    long collisionDx, collisionDy, collisionImpulse;

    /**
     * Lap time when the last warning was raised.
     */
    long lastLapMark;

    /**
     * Player was reset to the last checkpoint.
     */
    boolean lapLostWarning;

    /**
     * Player skipped checkpoints.
     */
    boolean lapSkippedWarning;

    /**
     * Constructor.
     *
     * @param raceMode 0 for a single car, otherwise a race against computer cars
     */
    public RaceCanvas(int raceMode) {
        super(true);
        new Command(RacerMain.texts[4], Command.CANCEL, 0);

        lapLostWarning = false;
        lapSkippedWarning = false;

        this.raceMode = raceMode;

        // three computer cars join the player in a race
        if (raceMode > 0) {
            playerIndex = 3;
        } else {
            playerIndex = 0;
        }

        // Every per-car array holds playerIndex + 1 entries. The computer cars take indices 0 to
        // playerIndex - 1 and the player is always the last index, so a race has four cars and
        // single-car mode has one.
        checkpointTimes = new long[playerIndex + 1];
        laps = new int[playerIndex + 1];
        positions = new int[playerIndex + 1];
        progress = new int[playerIndex + 1];
        waypointIndex = new int[playerIndex + 1];
        cars = new CarPhysics[playerIndex + 1];
        lastPositions = new long[playerIndex + 1][2];
        // loadTrack must run before reset, because reset reads totalLaps, the start tile and
        // startDirection from it and sizes lapTimes by totalLaps.
        loadTrack();
        System.gc();
        reset();

        // The sprite fields are static, so an image left by an earlier race is reused here;
        // unloadAssets sets them to null so that the next race loads them again.
        if (hudSprites == null) {
            hudSprites = RacerMain.instance.loadImage(10);
        }
        if (gaugeSprites == null) {
            gaugeSprites = RacerMain.instance.loadImage(113);
        }
        if (speedBarSprites == null) {
            speedBarSprites = RacerMain.instance.loadImage(114);
        }
        if (lightSprites == null) {
            lightSprites = RacerMain.instance.loadImage(115);
        }
        if (finishSprite == null) {
            finishSprite = RacerMain.instance.loadImage(110);
        }
        if (rankSprites == null) {
            rankSprites = RacerMain.instance.loadImage(111);
        }
        if (resultSprite == null) {
            resultSprite = RacerMain.instance.loadImage(112);
        }

        System.gc();

        //create buffer for camera scrolling
        viewBuffer = Image.createImage(176, 208);
        // viewBuffer receives the unscaled track view whenever drawRaceOverlay zooms, and
        // scaleBuffer is handed to ImageScaler together with it.
        scaleBuffer = Image.createImage(176, 208);

        // Each of the three sounds is loaded here and closed again in unloadAssets. Only the
        // countdown music is prefetched, and updateRace starts it 800 ms into state 1.
        countdownMusic = SoundManager.loadSound("/ampel.mid", (byte) 4);
        ingameMusic = SoundManager.loadSound("/ingame.mid", (byte) 4);
        endingMusic = SoundManager.loadSound("/ending.mid", (byte) 4);
        SoundManager.prefetch(countdownMusic, 1);
    }

    /**
     * Put all cars on the start and reset the race.
     */
    final void reset() {
        // All clocks restart together. raceClock stays at zero until the player first touches
        // checkpoint 0, while stateTime drives the countdown lights and the start zoom.
        stateTime = raceClock = currentTime = raceTime = 0;
        musicPaused = false;
        lapLostWarning = lapSkippedWarning = false;
        // A fresh array is made for each race: lapTimes[i] is filled when the player completes lap
        // i + 1, and raceTime is the sum of its entries.
        lapTimes = new long[totalLaps];
        // Reset requests left from a previous race are dropped with the old array.
        resetPending = new boolean[playerIndex + 1];

        Image raceSprite = RacerMain.instance.loadImage(116);
        // Car objects are created only on the first reset; later calls reposition and clear the
        // existing ones and keep their images.
        for (int car = 0; car <= playerIndex; car++) {
            Sprite s = new Sprite(raceSprite, 8, 8);
            s.setAnchoredPosition(4, 4);
            if (cars[car] == null) {
                Image img;
                // In a race, car n gets image 100 + n, so the player at index 3 uses image 103,
                // the same image that a single car uses.
                if (playerIndex > 0) {
                    img = RacerMain.instance.loadImage(100 + car);
                } else {
                    img = RacerMain.instance.loadImage(103);
                }
                cars[car] = new CarPhysics(img, s);
            }
            // This placement is overwritten by the switch below for startDirection 0 to 3 and only
            // remains for other values.
            if (!mirrored) {
                // put cars in starting position
                cars[car].posY = ((startY + (car * 2) + 1) << 3) + 4 << 10;
                cars[car].posX = ((startX << 3) + ((1 - (car % 2)) * 24)) << 10;
                cars[car].angle = 16384;
            } else {
                cars[car].posY = ((startY - (car * 2) - 1) << 3) + 4 << 10;
                cars[car].posX = ((startX << 3) + ((car % 2) * 24)) << 10;
                cars[car].angle = 49152;
            }
            cars[car].collided = false;
            positions[car] = car + 1;
            // line the cars up along the start direction
            switch (startDirection) {
                case 0:
                    // Worked example for direction 0 with startX 20: car 0 stands at tile 20 less
                    // 6 pixels (6144 is 6 pixels in position units), car 1 at tile 19 and three
                    // tiles further along y, car 2 at tile 17 and car 3 at tile 16 with the same
                    // three-tile y offset. Pairs therefore stand side by side, and each pair sits
                    // three tiles behind the one before.
                    cars[car].posX = ((startX - ((car / 2) * 3) - (car % 2)) << 13) - 6144;
                    cars[car].posY = ((startY + ((car % 2) * 3))) << 13;
                    break;
                case 1:
                    cars[car].posX = ((startX + ((car % 2) * 3)) << 13) + 1024;
                    cars[car].posY = ((startY + ((car / 2) * 3) + (car % 2)) << 13) + 14336;
                    break;
                case 2:
                    cars[car].posX = ((startX + ((car / 2) * 3) + (car % 2)) << 13) + 14336;
                    cars[car].posY = ((startY + 1 - ((car % 2) * 3))) << 13;
                    break;
                case 3:
                    cars[car].posX = ((startX + 1 - ((car % 2) * 3))) << 13;
                    cars[car].posY = ((startY - ((car / 2) * 3) - (car % 2)) << 13) - 6144;
                    break;
                default:
                    break;
            }
            cars[car].setHeading(startDirection << 4);
            cars[car].velX = 0;
            cars[car].velY = 0;
            cars[car].spinning = false;
            cars[car].setSteering(0);
            cars[car].step(0L);
            checkpointTimes[car] = 0;
            cars[car].invulnerable = false;
            cars[car].lastHitTime = 0;
            // 1024 is the neutral power value; at each checkpoint updateRace raises or lowers it
            // for computer cars, depending on their place relative to the player.
            cars[car].power = 1024;
            // Only the player's car has turbo set.
            if (car == playerIndex) {
                cars[car].turbo = true;
            }
            progress[car] = 0;
            waypointIndex[car] = 0;
            laps[car] = 0;
            checkpointTimes[car] = 0;
        }
        // The camera starts centred on the player, because drawWorld averages the new camera
        // position with the previous one and would otherwise sweep in from the last race's spot.
        cameraX = (int) (cars[playerIndex].posX >> 10) - viewWidth / 2;
        cameraY = (int) (cars[playerIndex].posY >> 10) - viewHeight / 2;
        // a race starts with the countdown, a single car with the info text
        if (raceMode != 0) {
            // gameState is set directly here, so the countdown skips setState's garbage
            // collection, soft-label reset and redraw. Single-car mode goes through setState so
            // that the info text gets its OK command.
            gameState = 1;
        } else {
            setState(4);
        }
        hudDirty = true;
        musicStarted = false;
    }

    /**
     * Load the level.
     */
    private void loadTrack() {
        try {
            // tile.dat starts with a short count followed by one flag byte per tile index.
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream("/tile.dat"));
            // open tile data
            byte tileFlags[] = new byte[stream.readShort()];
            for (int i = 0; i < tileFlags.length; i++) {
                tileFlags[i] = stream.readByte();
            }
            stream.close();
            // The track file is chosen by RacerMain.levelIndex and is read strictly in order:
            // size, tiles, checkpoints, waypoints, obstacles, then the start data.
            stream = new DataInputStream(getClass()
                    .getResourceAsStream("/track" + RacerMain.levelIndex + ".dat"));

            System.gc();
            // Sizes and counts in the track file are read as signed bytes, so each one is at most
            // 127.
            byte length = stream.readByte();
            byte height = stream.readByte();
            // create the map
            track = new TileMap(176, 208);
            track.setSize(length, height);
            TileMap.setTileset(RacerMain.instance.loadImage(200));
            // tiles is indexed [x][y], while the file stores the map row by row with y in the
            // outer loop.
            TileMap.tiles = new short[length][height];

            if (mapImage == null) {
                mapImage = RacerMain.instance.loadImage(400 + raceMode);
            }
            // mapScale is thumbnail pixels per tile, times 128. Example: a 64-pixel-wide map image
            // over 128 tiles gives 64, and drawRaceOverlay's drawX * mapScale >> 10 then maps car
            // pixel 512 (tile 64) to thumbnail pixel 32.
            mapScale = (mapImage.getWidth() << 7) / length;

            for (int y = 0; y < height; y++) { // open tile map
                for (int x = 0; x < length; x++) {
                    short tile = stream.readShort();
                    // The tile's flag byte is packed above bit 12 of its entry, so tile 5 with
                    // flag 2 is stored as 5 + 8192 = 8197. The flag table needs an entry for every
                    // tile number the map uses.
                    TileMap.tiles[x][y] = (short) (tile + (tileFlags[tile] << 12));
                }
            }
            System.gc();
            byte checkSize = stream.readByte();

            // Each checkpoint holds x, y, width and height in tiles. Index 0 is the line at which
            // updateRace counts a lap.
            checkpoints = new byte[checkSize][4];

            for (int i = 0; i < checkSize; i++) { // open checkpoints
                for (int j = 0; j < 4; j++) {
                    checkpoints[i][j] = stream.readByte();
                }
            }

            byte wayCount = stream.readByte();

            // Waypoints are tile positions that cars steer to in order, wrapping to 0 after the
            // last one.
            waypoints = new byte[wayCount][2];
            for (int i = 0; i < wayCount; i++) { // open waypoints
                for (int j = 0; j < 2; j++) {
                    waypoints[i][j] = stream.readByte();
                }
            }

            byte boxCount;

            // The raw boxes and a widened copy are filled together; adjustedBoxes grows by one
            // tile on each side along one axis.
            boundingBoxes = new byte[boxCount = stream.readByte()][4];
            adjustedBoxes = new byte[boxCount][4];

            for (int i = 0; i < boundingBoxes.length; i++) { // open obstacles
                for (int j = 0; j < 4; j++) {
                    boundingBoxes[i][j] = stream.readByte();
                    adjustedBoxes[i][j] = boundingBoxes[i][j];
                }
                boolean collidesByY;
                // The boolean after each box picks the axis. False widens y (start minus 1, extent
                // plus 2), and true widens x the same way.
                if (!(collidesByY = stream.readBoolean())) {
                    adjustedBoxes[i][1] -= 1;
                    adjustedBoxes[i][3] += 2;
                } else {
                    adjustedBoxes[i][0] -= 1;
                    adjustedBoxes[i][2] += 2;
                }
            }
            startX = stream.readByte();
            startY = stream.readByte();
            startDirection = stream.readByte();
            // The byte after the start direction is read and discarded.
            stream.readByte();

            // The lap count comes from RacerMain.nLaps per level, not from the track file.
            totalLaps = RacerMain.nLaps[RacerMain.levelIndex];
            stream.close();
        } catch (IOException ex) {
            // the level stays as far as it was read
        }
    }

    /*
     * Map rendering method.
     */
    private void drawWorld(Graphics g) { // move the viewport to track the player's car
        // The target camera puts the player's pixel position in the middle of the view.
        int previous = cameraX;
        // Worked example of the smoothing below: with a previous camera of 100, a target of 130
        // and velX >> 11 = 5, the result is (130 + 5 + 200) / 3 = 111. The camera so covers about
        // a third of the gap per frame and leads slightly in the direction of travel.
        cameraX = (int) (cars[playerIndex].posX >> 10) - viewWidth / 2;
        //use smoothing to avoid fast camera movement
        cameraX = (cameraX + ((int) (cars[playerIndex].velX >> 11)) + 2 * previous) / 3;
        // The clamps keep the view inside the track, with cameraX between 0 and track.width -
        // viewWidth - 1.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + viewWidth >= track.width) {
            cameraX = track.width - viewWidth - 1;
        }
        //ensure offsets are right for interpolation
        offsetX = ((int) (cars[playerIndex].posX >> 10) - viewWidth / 2) - cameraX;

        // The vertical axis repeats the same smoothing and clamping. Like offsetX, offsetY is how
        // far the clamped, smoothed camera lags the car-centred one, and drawRaceOverlay uses it
        // to keep the zoom on the car.
        previous = cameraY;
        cameraY = ((int) (cars[playerIndex].posY >> 10) - viewHeight / 2);
        cameraY = (cameraY + ((int) (cars[playerIndex].velY >> 11)) + 2 * previous) / 3;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + viewHeight >= track.height) {
            cameraY = track.height - viewHeight - 1;
        }
        offsetY = ((int) (cars[playerIndex].posY >> 10) - viewHeight / 2) - cameraY;

        // The origin is moved to the camera for map and car drawing and is moved back at the end,
        // because callers may pass the screen graphics directly.
        g.translate(-cameraX, -cameraY);
        TileMap.drawMap(g);

        // Cars are drawn from the highest index down, so the player's car is drawn first and
        // computer cars overlap it. Cars whose 16-pixel area lies outside the view are skipped.
        for (int i = cars.length - 1; i >= 0; i--) {
            if (cars[i].drawX < cameraX + viewWidth && cars[i].drawY < cameraY + viewHeight && cars[i].drawX + 16 > cameraX && cars[i].drawY + 16 > cameraY) {
                cars[i].draw(g);
            }
        }
        // bouncing marker above the player's car before the start
        if (gameState == 1) {
            // The marker bobs through offsets 0 to 4 pixels, one step per 100 ms of stateTime.
            drawHudIcon(g, (int) (cars[playerIndex].posX >> 10), (int) (cars[playerIndex].posY >> 10) - 15 + (int) (stateTime / 100 % 5), Graphics.HCENTER | Graphics.VCENTER, (byte) 17);
        }
        g.translate(cameraX, cameraY);
    }

    /**
     * Paint race.
     *
     * @param g graphics to draw on
     */
    public final void paint(Graphics g) {
        // Nothing is drawn while inactive, which includes the time after unloadAssets has released
        // the images.
        if (!active) {
            return;
        }

        // Drawing takes two passes with separate clips and origins: first the HUD strip at hudX,
        // hudY, then the track view at trackX, trackY.
        g.setClip(hudX, hudY, viewWidth, hudHeight);
        g.translate(hudX, hudY);
        drawTopBar(g);
        g.translate(-hudX, -hudY);
        g.setClip(trackX, trackY, viewWidth, viewHeight);
        g.translate(trackX, trackY);
        drawRaceOverlay(g);
        g.translate(-trackX, -trackY);

        // result screen
        if (gameState == 6) {
            // The result screen draws across the full 176 by 208 screen, on top of the zoomed view
            // that drawRaceOverlay left.
            g.setClip(0, 0, 176, 208);
            g.setColor(0x00ffffff);
            g.drawLine(viewWidth / 2 - 40, viewHeight / 2 + hudHeight / 2 + 2 * fontHeight + 4, viewWidth / 2 + 38, viewHeight / 2 + hudHeight / 2 + 2 * fontHeight + 4);
            g.setColor(0x00000000);
            g.drawLine(viewWidth / 2 - 39, viewHeight / 2 + hudHeight / 2 + 2 * fontHeight + 4 + 1, viewWidth / 2 + 39, viewHeight / 2 + hudHeight / 2 + 2 * fontHeight + 4 + 1);

            // The result image appears only for places 1 to 3, while the rank icon (type 16) is
            // drawn for every place.
            if (positions[playerIndex] <= 3) {
                drawSprite(g, resultSprite, 0, 0, resultSprite.getWidth(), resultSprite.getHeight(), viewWidth / 2, viewHeight / 2 + hudHeight / 2 - fontHeight * 7 / 10 + 20, Graphics.BOTTOM | Graphics.HCENTER);
            }
            drawHudIcon(g, viewWidth / 2, viewHeight / 2 + hudHeight / 2 - fontHeight * 7 / 10, Graphics.BOTTOM | Graphics.HCENTER, (byte) (16));
            drawText(g, RacerMain.texts[66], viewWidth / 2, viewHeight / 2 + hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawText(g, RacerMain.texts[25], viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 3 * fontHeight + 2, Graphics.HCENTER | Graphics.VCENTER);
            // display statistics
            int bestLapNo = 0;
            // This loop finds the fastest lap and keeps the earliest lap when times are equal.
            for (int i = 0; i < lapTimes.length; i++) {
                if (lapTimes[i] < lapTimes[bestLapNo]) {
                    bestLapNo = i;
                }
            }
            drawText(g, RacerMain.texts[68] + "  " + formatTime(raceTime), viewWidth / 2, viewHeight / 2 + hudHeight / 2 + fontHeight + 6, Graphics.HCENTER | Graphics.VCENTER);
            drawText(g, RacerMain.texts[83], viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 3 * fontHeight + 2, Graphics.HCENTER | Graphics.VCENTER);
            drawText(g, RacerMain.texts[67] + " " + (bestLapNo + 1) + "  " + formatTime(lapTimes[bestLapNo]), viewWidth / 2, viewHeight / 2 + hudHeight / 2 + 4 * fontHeight + 4, Graphics.HCENTER | Graphics.VCENTER);
            //congratulations for best race overall time
            if (raceTime == RacerMain.bestTimes[RacerMain.levelIndex][0]) {
                // recordLapTimes ran on entering state 6, so equality here means this race took
                // slot 0 of the level's best-time table.
                drawText(g, RacerMain.texts[82], viewWidth / 2, viewHeight / 2 + hudHeight / 2 - fontHeight - 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (gameState == 4) {
            // info text box
            primaryColor = 77179;
            secondaryColor = 3180272;
            // The text index advances with progress, so in single-car mode each checkpoint opens
            // the next text after texts[73]. drawTextLines returns the scroll value, which is
            // stored back so that the key handler's changes persist.
            infoScroll = drawTextLines(g, TextWrapper.wrapText(RacerMain.texts[73 + progress[playerIndex]], viewWidth * 3 / 4, true), infoScroll, viewWidth / 8, viewHeight / 8 + hudHeight, 3 * viewWidth / 4, 3 * viewHeight / 4, Graphics.HCENTER | Graphics.TOP, true);
            return;
        }
        if (gameState == 7) {
            // The digit counts down from the whole seconds elapsed since stateStart: after 1500 ms
            // it shows 3 - 1 = 2. onTick leaves state 7 after 3000 ms.
            drawText(g, "" + (3 - ((currentTime - stateStart) / 1000)), viewWidth / 2, viewHeight / 2 + hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Handle key input.
     */
    public final void onKeyPressed(int keys, int keyCode) {
        // keys is a bit mask of pressed keys and keyCode is the raw code; only states 2, 6 and 4
        // react here.
        if (gameState == 2) {
            if (keyCode == 42) { // '*' puts the player back to the last checkpoint
                // The reset takes effect at the next ranking pass in updateRace, and it is refused
                // while the car is invulnerable.
                requestReset(playerIndex);
            }
            if ((keys & 0x4000) != 0) {
                pauseRace();
                return;
            }
        } else if (gameState == 6) {
            // Either key leaves the result screen: a first place goes to state 5, and any other
            // place goes back to state 20.
            if ((keys & 0x4000) != 0 || (keys & 0x100) != 0) {
                // introSeen is cleared on both exits from the result screen.
                RacerMain.introSeen = false;
                if (positions[playerIndex] == 1) {
                    setState(5);
                    return;
                }
                setState(20);
                return;
            }
        } else if (gameState == 4) {
            if ((keys & 0x2000) != 0) {
                // The confirm key picks the next state from progress. A non-zero multiple of the
                // checkpoint count means a full round was driven and leads to state 20; zero means
                // driving has not begun and the start countdown (state 1) runs; anything else
                // resumes through the state 7 countdown. With 6 checkpoints, progress 6 ends, 0
                // starts and 3 resumes.
                if (progress[playerIndex] > 0 && progress[playerIndex] % checkpoints.length == 0) {
                    RacerMain.introSeen = false;
                    setState(20);
                    return;
                }
                if (progress[playerIndex] == 0) {
                    setState(1);
                    return;
                }
                setState(7);
                return;
            }
            if ((keys & 2) != 0) { // up
                // The scroll change takes effect on the next paint, where drawTextLines receives
                // it.
                infoScroll--;
                return;
            }
            if ((keys & 0x40) != 0) { // down
                infoScroll++;
            }
        }
    }

    /**
     * Pause the race unless the start countdown is running.
     */
    public final void onPause() {
        // During the start countdown, pausing is ignored; pauseRace itself only acts while racing.
        if (gameState != 1) {
            pauseRace();
        }
    }

    /**
     * Redraw everything.
     */
    public final void onResume() {
        // TileMap.reset and the dirty flag make the next paint redraw the map and the whole HUD,
        // instead of relying on earlier output.
        TileMap.reset();
        hudDirty = true;
        requestRedraw();
    }

    /**
     * Activate race.
     */
    public final void onShow() {
        TileMap.reset();
        hudDirty = true;
        // active gates both paint and onTick, and unloadAssets clears it again.
        active = true;
    }

    /**
     * Update race.
     */
    public final void onTick() {
        if (active) {
            // States 4 and 7 freeze the race, with no steering and no updateRace, so all race
            // clocks stop.
            if (gameState != 4 && gameState != 7) {
                // left and right keys
                if ((keyStates & 4) == 4) {
                    // Steering is set from the held keys on every tick: +20 or -20, and 0 when
                    // neither key is held.
                    cars[playerIndex].setSteering(20);
                } else if ((keyStates & 0x20) == 32) {
                    cars[playerIndex].setSteering(-20);
                } else {
                    cars[playerIndex].setSteering(0);
                }
                // Frames of 75 ms or more are split into two half steps so that each physics and
                // checkpoint step stays short. A 90 ms frame runs as 45 + 45, and a 91 ms frame
                // also runs as 45 + 45, dropping the odd millisecond.
                if (frameTime < 75) {
                    updateRace(frameTime);
                    return;
                }
                updateRace(frameTime / 2);
                updateRace(frameTime / 2);
                return;
            }
            // The state 7 countdown ends 3000 ms after stateStart and switches to racing directly.
            if (gameState == 7 && currentTime - stateStart > 3000) {
                gameState = 2;
            }
        }
    }

    /**
     * Set while the music is paused.
     */
    private boolean musicPaused;

    /**
     * Advance the race.
     *
     * @param delta elapsed milliseconds
     */
    private void updateRace(long delta) {
        // States 2 and 3 advance the race. State 1 only runs the countdown clock, and state 6 only
        // keeps the HUD dirty.
        if (gameState == 2 || gameState == 3) {
            stateTime += delta;
            totalTime += delta;
            lapTime += delta;
            // raceClock starts once the player has touched checkpoint 0 for the first time, so
            // time before crossing the start line is not counted.
            if (laps[playerIndex] > 0) {
                raceClock += delta;
            }
            //update the positions
            if (gameState == 2) {
                // Ranking is only done while racing, so places freeze during the finish run.
                // Pending resets are applied here first, so a reset car is ranked from its new
                // position.
                for (int car = 0; car <= playerIndex; car++) {
                    resetCar(car);
                    // A car's place is 1 plus the number of other cars judged ahead of it. Each
                    // pair is judged separately, so two cars can share a place.
                    int position = 1;
                    // curCheckpoint is the checkpoint this car is heading for. Its distance to
                    // that checkpoint's centre, in position units, breaks ties with cars heading
                    // for the same one.
                    curCheckpoint = progress[car] % checkpoints.length;
                    dx = ((checkpoints[curCheckpoint][0] + (checkpoints[curCheckpoint][2] / 2)) << 13) - cars[car].posX;
                    dy = ((checkpoints[curCheckpoint][1] + (checkpoints[curCheckpoint][3] / 2)) << 13) - cars[car].posY;
                    // dx * dx >> 10 keeps the square on the position scale; only the comparison of
                    // the two distanceAt results matters.
                    dist = CarPhysics.distanceAt(((dx * dx) >> 10) + ((dy * dy) >> 10));
                    for (int other = 0; other <= playerIndex; other++) {
                        if (other != car) {
                            // On the same lap, a car heading for the same checkpoint is ahead if
                            // it is closer to it. A car heading for a later checkpoint is ahead
                            // unless this car heads for checkpoint 0, and a car heading for 0 is
                            // ahead of one heading for any later index. Example with 5
                            // checkpoints: with targets 2 and 4 the second car is ahead, and with
                            // targets 0 and 4 the first car is ahead.
                            if (laps[car] == laps[other]) {
                                otherCheckpoint = progress[other] % checkpoints.length;
                                if (curCheckpoint == otherCheckpoint) {
                                    dx = ((checkpoints[otherCheckpoint][0] + (checkpoints[otherCheckpoint][2] / 2)) << 13) - cars[other].posX;
                                    dy = ((checkpoints[otherCheckpoint][1] + (checkpoints[otherCheckpoint][3] / 2)) << 13) - cars[other].posY;
                                    otherDist = CarPhysics.distanceAt(((dx * dx) >> 10) + ((dy * dy) >> 10));
                                    if (dist > otherDist) {
                                        position++;
                                    }
                                } else if (curCheckpoint < otherCheckpoint && curCheckpoint != 0) {
                                    position++;
                                } else if (curCheckpoint > otherCheckpoint && otherCheckpoint == 0) {
                                    position++;
                                }
                            } else if (laps[car] < laps[other]) {
                                // A car that has started more laps is ahead regardless of
                                // checkpoints.
                                position++;
                            }
                        }
                    }
                    positions[car] = position;
                }
            }
            for (int car = 0; car <= playerIndex; car++) {
                // p is the car's target checkpoint.
                final int p = progress[car] % checkpoints.length;
                // the car touches its next checkpoint
                if (((int) (cars[car].posX >> 10)) + 10 > checkpoints[p][0] << 3
                        && ((int) (cars[car].posX >> 10)) - 10 < (checkpoints[p][0] + checkpoints[p][2]) << 3
                        && ((int) (cars[car].posY >> 10)) + 10 > checkpoints[p][1] << 3
                        && ((int) (cars[car].posY >> 10)) - 10 < (checkpoints[p][1] + checkpoints[p][3]) << 3) {
                    // A car touches a checkpoint when its pixel position lies within 10 pixels of
                    // the checkpoint rectangle on both axes. For a checkpoint at tile x 10 with
                    // width 2, covering pixels 80 to 96, any car x from 71 to 105 counts. Touching
                    // target 0 completes a lap.
                    if (progress[car] % checkpoints.length == 0) { // one lap is finished
                        // laps counts touches of checkpoint 0, so the first touch at the start
                        // makes it 1, and laps - 1 laps are complete.
                        laps[car]++;

                        if (car == playerIndex) {
                            //write back the last lap time
                            if (laps[car] > 1) {
                                // The lap that just ended is lap laps - 1 and goes into slot laps
                                // - 2. With totalLaps 3 the touches give laps 1 to 4 and fill
                                // slots 0, 1 and 2, and the fourth touch also moves the race to
                                // state 3.
                                lapTimes[laps[car] - 2] = lapTime;
                            }
                            // new lap, reset lap time
                            lapTime = 0;
                            // update total time
                            raceTime = 0;
                            // raceTime is rebuilt from every slot. Unfilled slots are still zero,
                            // so the result is the sum of the completed laps.
                            for (int i = 0; i < totalLaps; i++) {
                                raceTime += lapTimes[i];
                            }
                            // laps exceeds totalLaps only after the final lap, and the gameState
                            // check keeps setState(3) from running again during the finish run.
                            if (laps[playerIndex] > totalLaps && gameState == 2) {
                                setState(3);
                            }
                        }
                    }
                    // progress keeps growing past the checkpoint count; the target checkpoint is
                    // found by taking it modulo checkpoints.length.
                    progress[car]++; // increment to next checkpoint
                    // The checkpoint time feeds the 2.5-second skip check below and the 15-second
                    // hint in drawRaceOverlay.
                    checkpointTimes[car] = raceClock;
                    if (car < playerIndex) {
                        // adjust the power of a computer car to its position relative to the player
                        if (positions[car] < positions[playerIndex]) {
                            // Computer cars ahead of the player lose power and those more than one
                            // place behind gain it. Car 0 gets 970 or 1050, car 1 gets 940 or
                            // 1080, and car 2 gets 910 or 1110; all other cases keep 1024.
                            cars[car].power = 970 - car * 30;
                        } else if (positions[car] > positions[playerIndex] + 1) {
                            cars[car].power = 1050 + car * 30;
                        } else {
                            cars[car].power = 1024;
                        }
                    } else { // clear the warnings
                        lapLostWarning = false;
                        lapSkippedWarning = false;
                        // In single-car mode, every checkpoint the player touches opens an info
                        // text (state 4), which stops the race until it is confirmed.
                        if (raceMode == 0) {
                            setState(4);
                        }
                    }
                }
            }
            // after 2.5 seconds without a checkpoint, look for a later checkpoint the player touches
            if (raceClock - checkpointTimes[playerIndex] > 2500) {
                // The scan starts one past the target and stops three short of a full round. With
                // 8 checkpoints and progress 10 (target 2), indices 3 to 7 are checked. Touching
                // index 4 is 2 ahead and resets the car to its last checkpoint; touching 7 is 5
                // ahead, more than half of 8, and only raises the skipped warning. With three or
                // fewer checkpoints, nothing is scanned.
                for (int next = progress[playerIndex] + 1; next <= progress[playerIndex] + checkpoints.length - 3; next++) {
                    final int p = next % checkpoints.length;
                    if (((int) (cars[playerIndex].posX >> 10)) + 10 > checkpoints[p][0] << 3
                            && ((int) (cars[playerIndex].posX >> 10)) - 10 < (checkpoints[p][0] + checkpoints[p][2]) << 3
                            && ((int) (cars[playerIndex].posY >> 10)) + 10 > checkpoints[p][1] << 3
                            && ((int) (cars[playerIndex].posY >> 10)) - 10 < (checkpoints[p][1] + checkpoints[p][3]) << 3) {
                        // lastLapMark starts the 3-second display of whichever warning is raised.
                        lastLapMark = lapTime;
                        if (next - progress[playerIndex] > checkpoints.length / 2) {
                            lapSkippedWarning = true;
                        } else {
                            requestReset(playerIndex);
                            TileMap.reset();
                            lapLostWarning = true;
                        }
                    }
                }
            }
            //reset computer cars that hardly moved in the last 2 seconds
            if (currentTime - lastSnapshotTime > 2000) {
                // Only computer cars are checked. Moving less than 2048, two pixels summed over
                // both axes, within about 2 seconds counts as stuck. The first check compares
                // against zeroed snapshots.
                for (int car = 0; car < playerIndex; car++) {
                    if (FixedPointMath.absFixed(lastPositions[car][0] - cars[car].posX)
                            + FixedPointMath.absFixed(lastPositions[car][1]
                            - cars[car].posY) < 2048) {
                        requestReset(car);
                    }
                    //now, the current position becomes the old one
                    lastPositions[car][0] = cars[car].posX;
                    lastPositions[car][1] = cars[car].posY;
                }
                //update the time
                lastSnapshotTime = currentTime;
            }
            // update the cars
            for (int car = 0; car <= playerIndex; car++) {
                // if car nears next waypoint, steer towards next waypoint
                if ((int) (cars[car].posX >> 10) > ((waypoints[waypointIndex[car]][0] - 3)) << 3
                        && (int) (cars[car].posX >> 10) < ((waypoints[waypointIndex[car]][0] + 3)) << 3
                        && (int) (cars[car].posY >> 10) > ((waypoints[waypointIndex[car]][1] - 3)) << 3
                        && (int) (cars[car].posY >> 10) < ((waypoints[waypointIndex[car]][1] + 3)) << 3) {
                    // A waypoint counts as reached inside a box reaching 3 tiles to each side of
                    // it: waypoint (20, 15) accepts pixel x 137 to 183 and y 97 to 143. The index
                    // then wraps to 0 after the last waypoint, and this runs for the player too.
                    waypointIndex[car] = ++waypointIndex[car] % waypoints.length;
                }
                // During the finish run (state 3), the player's car is steered by the same
                // waypoint logic as the computer cars.
                if (car < playerIndex || gameState == 3) { // this car is CPU-driven
                    cars[car].steerToward(waypoints[waypointIndex[car]][0], waypoints[waypointIndex[car]][1]);
                }
                // Single-car mode advances the physics at three quarters of real time.
                if (raceMode != 0) {
                    cars[car].step(delta);
                } else {
                    cars[car].step(delta * 3 / 4);
                }

                //bump colliding cars away
                for (int other = car + 1; other <= playerIndex; other++) {
                    // Each pair is tested once, after the lower-index car has stepped and before
                    // the higher-index car steps.
                    if (cars[car].collidesWith(cars[other]))
                    {
                        // collisionAngle indexes cosTable and sinTable directly, so angleTo yields
                        // a table index.
                        collisionAngle = cars[car].angleTo(cars[other].posX, cars[other].posY);
                        collisionDx = Math.abs(cars[car].velX - cars[other].velX);
                        collisionDy = Math.abs(cars[car].velY - cars[other].velY);
                        // The push grows with the relative speed but never falls below 100000, so
                        // cars that touch at equal speed still separate.
                        collisionImpulse = CarPhysics.distanceAt(collisionDx * collisionDx + collisionDy * collisionDy);
                        if (collisionImpulse < 100000) {
                            collisionImpulse = 100000; // minimum push
                        }
                        // The two cars get equal and opposite changes along the line between them,
                        // each scaled by delta so that the push per second does not depend on
                        // frame length.
                        cars[car].velX -= (delta * CarPhysics.cosTable[collisionAngle] * collisionImpulse >> 14) / 7;
                        cars[car].velY += (delta * CarPhysics.sinTable[collisionAngle] * collisionImpulse >> 14) / 7;
                        cars[other].velX += (delta * CarPhysics.cosTable[collisionAngle] * collisionImpulse >> 14) / 7;
                        cars[other].velY -= (delta * CarPhysics.sinTable[collisionAngle] * collisionImpulse >> 14) / 7;
                    }
                }
            }
            // lapTime restarted at the final touch of checkpoint 0, so the finish run lasts 5
            // seconds before the result screen.
            if (gameState == 3 && lapTime > 5000) {
                setState(6);
                return;
            }
        } else if (gameState == 1) {
            // The countdown runs on stateTime: music starts once after 800 ms, and racing begins
            // after 5000 ms. The in-game music plays instead when the countdown handle is not
            // positive.
            stateTime += delta;
            if (!musicStarted && stateTime > 800) { // start music now
                musicStarted = true;
                if (RacerMain.soundEnabled) {
                    if (countdownMusic > 0) {
                        SoundManager.playSound(countdownMusic, 1);
                    } else {
                        SoundManager.playSound(ingameMusic, 1);
                    }
                }
            }
            if (stateTime > 5000) {
                setState(2);
                return;
            }
        } else if (gameState == 6) {
            // On the result screen, the HUD is marked for a full redraw on every update.
            hudDirty = true;
        }
    }

    /**
     * Mark a car for a reset unless it was just reset.
     */
    private void requestReset(int car) {
        // resetCar sets invulnerable, so a freshly reset car cannot be queued again. A queued
        // reset is carried out by resetCar during the ranking pass of state 2.
        if (cars[car].invulnerable) {
            return;
        }
        resetPending[car] = true;
    }

    /**
     * Put a car marked for a reset back to its last checkpoint.
     *
     * @param car car index
     */
    private void resetCar(int car) {
        if (!resetPending[car]) {
            return;
        }
        resetPending[car] = false;
        // The car returns to the centre of the checkpoint before its target, which is the one it
        // last touched; progress 0 wraps to the last checkpoint.
        final byte p[] = checkpoints[(progress[car] - 1 + checkpoints.length) % checkpoints.length];
        cars[car].posX = (p[0] + (p[2] / 2)) << 13;
        cars[car].posY = (p[1] + (p[3] / 2)) << 13;
        // The loop finds the nearest waypoint by tile distance |dx| + |dy|. bestD 0 marks that no
        // candidate has been found yet, and the loop stops early at an exact hit.
        long bestD = 0, d = 1;
        int bestP = 0;
        for (int i = 0; i < waypoints.length && d != 0; i++) {
            d = Math.abs(waypoints[i][0] - (cars[car].posX >> 13)) + Math.abs(waypoints[i][1] - (cars[car].posY >> 13));
            if (bestD == 0 || d < bestD) {
                bestD = d;
                bestP = i;
            }
        }
        if (waypoints.length > 0) {
            // The car aims at the waypoint after the nearest one. angleTo returns a table index,
            // and << 10 puts it on the scale of angle, where 16384 is index 16.
            waypointIndex[car] = (++bestP) % waypoints.length;
            cars[car].angle = cars[car].angleTo(waypoints[waypointIndex[car]][0] << 13,
                    waypoints[waypointIndex[car]][1] << 13) << 10;
        }
        cars[car].velX = 0;
        cars[car].velY = 0;
        // Stamping the checkpoint time restarts the 2.5-second skip check and the 15-second hint.
        checkpointTimes[car] = raceClock;
        cars[car].lastHitTime = raceClock;
        cars[car].trailDrawn = false;
        // invulnerable blocks further reset requests for this car.
        cars[car].invulnerable = true;
        cars[car].spinning = false;
        cars[car].spinStage = 0;
        cars[car].boostTime = 0;
        if (car == playerIndex) {
            lapLostWarning = false;
            lapSkippedWarning = false;
            TileMap.reset();
        }
    }

    /**
     * Pause a running race and show the pause screen.
     */
    private void pauseRace() {
        // Only a running race pauses, and the saved state lets resumeRace restore racing.
        if (gameState == 2) {
            savedState = gameState;
            // State 7 freezes updates in onTick. The music is paused only when sound is on, and
            // musicPaused tells resumeRace to resume the music rather than restart it.
            gameState = 7;
            if (RacerMain.soundEnabled) {
                musicPaused = true;
                SoundManager.pause();
            }
            midlet.handleInput(20, 8192, true);
        }
    }

    /**
     * Resume the race.
     *
     * @see #pauseRace()
     */
    public final void resumeRace() {
        if (RacerMain.soundEnabled) {
            // Paused music is resumed; otherwise the in-game music is started from the beginning.
            if (musicPaused) {
                musicPaused = false;
                SoundManager.resume();
            } else {
                SoundManager.playSound(ingameMusic, -1);
            }
        }
        hudDirty = true;
        // gameState goes straight back to 2 only when the pause came from state 2.
        if (savedState == 2) {
            gameState = savedState;
        }
    }

    /**
     * Change the race state.
     *
     * @param state new race state
     * @see #gameState
     */
    private void setState(int state) {
        // Every state change runs garbage collection and clears the soft labels before the
        // state-specific work.
        System.gc();
        TextWrapper.clearSoftLabels();
        switch (state) {
            default:
                break;
            // States 5 and 20 leave the race: sounds stop and assets are released, which clears
            // active so no redraw follows. The midlet then gets code 19 or 4.
            case 5:
                SoundManager.stopAll();
                unloadAssets();
                midlet.handleInput(19, 8192, true);
                break;
            case 6:
                // Best times are merged and saved before paint reads them on the result screen,
                // and finishSprite is released because only state 3 draws it.
                recordLapTimes();
                RacerMain.saveSettings();
                finishSprite = null;
                gameState = state;
                requestRedraw();
                break;
            case 20:
                SoundManager.stopAll();
                unloadAssets();
                midlet.handleInput(4, 8192, true);
                break;
            case 4:
                infoScroll = 0;
                // The OK label differs when progress equals the checkpoint count, the point at
                // which the confirm key ends the drive.
                if (progress[playerIndex] == checkpoints.length) {
                    TextWrapper.instance.addCommand(
                            new Command(RacerMain.texts[19], Command.OK, 0));
                    break;
                }
                TextWrapper.instance.addCommand(
                        new Command(RacerMain.texts[17], Command.OK, 0));
                break;
            case 3:
                // winning a race unlocks the next one
                if (positions[playerIndex] == 1 && !RacerMain.unlocked[raceMode]) {
                    // The flag is indexed by raceMode. In single-car mode the lone car always
                    // holds place 1, so entry 0 is set whenever that mode reaches state 3.
                    RacerMain.unlocked[raceMode] = true;
                }
                // The player's waypoint restarts at 0 for the steered finish run.
                waypointIndex[playerIndex] = 0;
                if (RacerMain.soundEnabled) {
                    SoundManager.stopAll();
                    SoundManager.playSound(endingMusic, 1);
                }
                break;
            case 7:
                // stateStart anchors the 3-second countdown that paint shows and onTick ends.
                stateStart = currentTime;
                break;
        }
        gameState = state;
        // The redraw is skipped when unloadAssets has already cleared active.
        if (active) {
            requestRedraw();
        }
    }

    /**
     * Release the race assets before returning to the menu.
     */
    final void unloadAssets() {
        // active is cleared first, so paint and onTick stop using what is released next.
        active = false;
        TileMap.tileset = null;
        // The static image references go to null so that the next RaceCanvas reloads them.
        hudSprites = gaugeSprites = speedBarSprites = lightSprites = finishSprite = rankSprites = mapImage = null;
        checkpoints = waypoints = null;
        SoundManager.closeSound(countdownMusic);
        SoundManager.closeSound(ingameMusic);
        SoundManager.closeSound(endingMusic);
        System.gc();
    }

    /**
     * Insert the race time into the best times of the level and keep the
     * best lap time.
     */
    private void recordLapTimes() {
        int rank = -1;
        // Scanning from the last slot down leaves rank at the first slot whose time exceeds
        // raceTime, which is the insertion point in the ascending table; an equal time does not
        // qualify. Example: the table [60000, 70000, 80000] with a race time of 65000 gives rank
        // 1.
        for (int i = RacerMain.bestTimes[0].length - 1; i >= 0; i--) {
            if (raceTime < RacerMain.bestTimes[RacerMain.levelIndex][i]) {
                rank = i;
            }
        }
        // A race time that does not enter the table leaves both the table and the best lap
        // unchanged.
        if (rank == -1) {
            return;
        }
        long time = (int) raceTime;
        // Entries from rank onward shift down one slot and the last one falls off, so the example
        // becomes [60000, 65000, 70000].
        for (int i = rank; i < RacerMain.bestTimes[0].length; i++) {
            long previous = RacerMain.bestTimes[RacerMain.levelIndex][i];
            RacerMain.bestTimes[RacerMain.levelIndex][i] = time;
            time = previous;
        }
        int bestLapNo = 0;
        for (int i = 0; i < lapTimes.length; i++) {
            if (lapTimes[i] < lapTimes[bestLapNo]) {
                bestLapNo = i;
            }
        }
        // Only slot 0 of bestLapTimes is kept, and it is replaced only by a strictly faster lap.
        if (lapTimes[bestLapNo] < RacerMain.bestLapTimes[RacerMain.levelIndex][0]) {
            RacerMain.bestLapTimes[RacerMain.levelIndex][0] = lapTimes[bestLapNo];
        }
    }

    /**
     * Draw one of the HUD sprites.
     *
     * @param anchor anchor of the sprite
     * @param type sprite to draw
     */
    private static void drawHudIcon(Graphics g, int x, int y, int anchor, byte type) {
        int width = 0, height = 0, u = 0, v = 0;
        Image s = null;
        // Each type selects a source rectangle in one of the sprite images. Unknown types leave
        // the image null, so nothing is drawn.
        switch (type) {
            case 1:
                width = 5;
                height = 8;
                u = 5;
                v = 30;
                s = RacerMain.sharedImage;
                break;
            case 2:
                width = 5;
                height = 8;
                u = 0;
                v = 30;
                s = RacerMain.sharedImage;
                break;
            case 3:
                width = 19;
                height = 15;
                u = 0;
                v = 0;
                s = RacerMain.sharedImage;
                break;
            case 4:
                width = 19;
                height = 15;
                u = 0;
                v = 15;
                s = RacerMain.sharedImage;
                break;
            case 5:
                width = 57;
                height = 13;
                u = 0;
                v = 0;
                s = gaugeSprites;
                break;
            case 15:
                // The bar width is 10 plus speedLevel, capped at 45, so a speedLevel of 25 shows
                // 35 pixels.
                if ((width = 10 + (int) speedLevel) > 45) {
                    width = 45;
                }
                height = 13;
                u = 0;
                v = 0;
                s = speedBarSprites;
                break;
            case 9:
                width = 12;
                height = 30;
                u = 0;
                v = 0;
                s = lightSprites;
                break;
            case 10:
                width = 6;
                height = 5;
                u = 12;
                v = 0;
                s = lightSprites;
                // Types 10 to 12 are lamps placed inside the type 9 housing, shifted 3 pixels in
                // and 4, 12 or 20 pixels down.
                x += 3;
                y += 4;
                break;
            case 11:
                width = 6;
                height = 5;
                u = 12;
                v = 5;
                s = lightSprites;
                x += 3;
                y += 12;
                break;
            case 12:
                width = 6;
                height = 5;
                u = 12;
                v = 10;
                s = lightSprites;
                x += 3;
                y += 20;
                break;
            case 16:
                width = 51;
                height = 51;
                // The rank image stacks 51-pixel frames by place. Place 4 uses a 20-pixel strip
                // that is raised by 12 pixels.
                if (positions[playerIndex] == 4) {
                    height = 20;
                    y -= 12;
                }
                u = 0;
                v = (positions[playerIndex] - 1) * 51;
                s = rankSprites;
                break;
            case 17:
                width = 11;
                height = 7;
                u = 0;
                v = 0;
                s = hudSprites;
                break;
            case 18:
                width = 10;
                height = 5;
                u = 1;
                v = 7;
                s = hudSprites;
                break;
            default:
                break;
        }
        // The anchor is resolved here into a top-left corner, because drawSprite is always called
        // with TOP | LEFT.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if (s == null) {
            return;
        }
        drawSprite(g, s, u, v, width, height, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Format a time in milliseconds as minutes, seconds and hundredths.
     *
     * @param time time in milliseconds
     * @return textual time information.
     */
    static String formatTime(long time) {
        // The time is built as minutes, a quote, two-digit seconds, a double quote and two-digit
        // hundredths, with unpadded minutes: 83456 ms gives 1'23"45. toString returns a new
        // String, so later reuse of timeBuffer in drawTopBar does not change the result.
        timeBuffer.setLength(0);
        timeBuffer.append(time / 60000).append('\'');
        timeBuffer.append(time / 10000 % 6).append(time / 1000 % 10).append(
                '\"');
        timeBuffer.append(time / 100 % 10).append(time / 10 % 10);
        return timeBuffer.toString();
    }

    /**
     * Draw the top HUD with lap, time and position.
     */
    private void drawTopBar(Graphics g) {
        // In states 2, 4 and 7 the clock shows raceClock live during the first lap, and later
        // whenever raceClock is more than 2.5 seconds past raceTime. Just after a lap the frozen
        // sum of finished laps is shown instead: a lap ending at raceClock 62000 shows 1'02"00
        // until raceClock passes 64500. Other states show raceTime.
        long time = raceTime;

        if ((laps[playerIndex] <= 1
                || raceClock - time > 2500) && (gameState == 2 || gameState == 4 || gameState == 7)) {
            time = raceClock;
        }

        // Outside racing, or after any dirty mark, the whole strip is redrawn, and hudDirty is
        // forced true so that all three readouts below repaint over it.
        if (hudDirty || gameState != 2) {
            drawRectAlpha(g, 0, 0, viewWidth, hudHeight, 3180272, 77179, 2, 16);
            g.setColor(0x00000000);
            if (hudY < trackY) {
                g.drawLine(0, hudHeight - 1, viewWidth, hudHeight - 1);
            } else {
                g.drawLine(0, 0, viewWidth, 0);
            }
            hudDirty = true;
        }
        // lap readout
        if (hudDirty || shownLap != laps[playerIndex]) {
            drawRectAlpha(g, 3, 0, 21, hudHeight - 1, 3180272, 77179, 2, 16);
            shownLap = laps[playerIndex];
            RacerMain.drawSmallText(g, RacerMain.texts[89], 3, 1, Graphics.TOP | Graphics.LEFT);
            timeBuffer.setLength(0);
            // After the finish, laps is totalLaps + 1, so the readout is capped and shows 3/3
            // instead of 4/3.
            if (laps[playerIndex] <= totalLaps) {
                timeBuffer.append(laps[playerIndex]);
            } else {
                timeBuffer.append(totalLaps);
            }
            timeBuffer.append('/').append(totalLaps);
            drawText(g, timeBuffer.toString(), 3, 6, Graphics.TOP | Graphics.LEFT);
        }
        // time readout
        if (hudDirty || shownTime != currentTime) {
            // This readout is redrawn whenever currentTime has changed since the last paint.
            drawRectAlpha(g, viewWidth / 2 - 3 * charWidth - 3, 0, 51, hudHeight - 1, 3180272, 77179, 2, 16);
            shownTime = currentTime;
            RacerMain.drawSmallText(g, RacerMain.texts[90], viewWidth / 2 - 3 * charWidth - 3, 1, Graphics.TOP | Graphics.LEFT);
            drawText(g, formatTime(time), viewWidth / 2 - 3 * charWidth - 3, 6, Graphics.TOP | Graphics.LEFT);
        }
        // position readout
        if (hudDirty || shownPlace != positions[playerIndex]) {
            drawRectAlpha(g, viewWidth - 4 * charWidth, 0, 22, hudHeight - 1, 3180272, 77179, 2, 16);
            shownPlace = positions[playerIndex];
            RacerMain.drawSmallText(g, RacerMain.texts[91], viewWidth - 4 * charWidth, 1, Graphics.TOP | Graphics.LEFT);
            timeBuffer.setLength(0);
            timeBuffer.append(positions[playerIndex]).append('/').append(playerIndex + 1);
            drawText(g, timeBuffer.toString(), viewWidth - 4 * charWidth, 6, Graphics.TOP | Graphics.LEFT);
            // hudDirty is cleared only here, after the last of the three readouts has redrawn.
            hudDirty = false;
        }
    }

    /**
     * Draw the track view, zoomed during the start, spins and the finish,
     * and the overlays of the current state.
     */
    private void drawRaceOverlay(Graphics g) {
        int insetX = 0, insetY = 0, shiftX = 0, shiftY = 0;
        boolean useTransition = false;
        // The view zooms during the first 5000 ms of stateTime, during a player spin, in the
        // finish run and on the result screen. In those cases the world is drawn into viewBuffer,
        // and a part of it around the car is scaled up to the view.
        if (stateTime < 5000) {
            useTransition = true;
            drawWorld(viewBuffer.getGraphics());
            // zoom is a 16.16 fixed value that falls from 131072 at stateTime 0 to 0 at 5000;
            // 131072 is also the fixed level used in state 6. At 131072, insetX is about (2 * 44 +
            // 1) / 2 = 44 and insetY about 47 for the 188-pixel view, so an area of roughly 88 by
            // 94 pixels fills the view.
            long zoom = FixedPointMath.divFixed(5000 - stateTime, 2500);
            insetX = FixedPointMath.floorToInt(zoom * 44 + 65536 >> 1);
            insetY = FixedPointMath.floorToInt(zoom * (viewHeight / 4) + 65536 >> 1);
            // shiftX and shiftY move the cropped area by the camera's lag, scaled the same way, so
            // the zoom stays on the car when the camera is clamped at a track edge.
            shiftX = FixedPointMath.floorToInt(zoom * offsetX + 65536 >> 1);
            shiftY = FixedPointMath.floorToInt(zoom * offsetY + 65536 >> 1);
        } else if (cars[playerIndex].spinning) {
            useTransition = true;
            drawWorld(viewBuffer.getGraphics());
            long spin = cars[playerIndex].spinTime;
            // Reverse spins use the slower cycle (830 against 415) with the full inset; a normal
            // spin zooms less, using 35 and viewHeight / 5.
            if (cars[playerIndex].reverse) {
                long zoom = FixedPointMath.sinFixed(FixedPointMath.mulFixed(FixedPointMath.divFixed(spin, 830), 205892L)) * 2;
                insetX = FixedPointMath.floorToInt(zoom * 44 + 65536
                        >> 1);
                insetY = FixedPointMath.floorToInt(zoom * (viewHeight / 4) + 65536 >> 1);
                shiftX = FixedPointMath.floorToInt(zoom * offsetX + 65536 >> 1);
                shiftY = FixedPointMath.floorToInt(zoom * offsetY + 65536 >> 1);
            } else {
                long zoom = FixedPointMath.sinFixed(FixedPointMath.mulFixed(FixedPointMath.divFixed(spin, 415), 205892L)) * 2;
                insetX = FixedPointMath.floorToInt(zoom * 35 + 65536
                        >> 1);
                insetY = FixedPointMath.floorToInt(zoom * (viewHeight / 5) + 65536 >> 1);
                shiftX = FixedPointMath.floorToInt(zoom * offsetX + 65536 >> 1);
                shiftY = FixedPointMath.floorToInt(zoom * offsetY + 65536 >> 1);
            }
        } else if (gameState == 3) {
            useTransition = true;
            drawWorld(viewBuffer.getGraphics());
            // The finish run zooms in from 0 to 131072 over the 5000 ms before the result screen.
            long zoom = FixedPointMath.divFixed(lapTime, 5000) * 2;
            insetX = FixedPointMath.floorToInt(zoom * 44 + 65536 >> 1);
            insetY = FixedPointMath.floorToInt(zoom * (viewHeight / 4) + 65536 >> 1);
            shiftX = FixedPointMath.floorToInt(zoom * offsetX + 65536 >> 1);
            shiftY = FixedPointMath.floorToInt(zoom * offsetY + 65536 >> 1);
        } else if (gameState == 6) {
            useTransition = true;
            drawWorld(viewBuffer.getGraphics());
            long zoom = 131072;
            insetX = FixedPointMath.floorToInt(zoom * 44 + 65536 >> 1);
            insetY = FixedPointMath.floorToInt(zoom * (viewHeight / 4) + 65536 >> 1);
            shiftX = FixedPointMath.floorToInt(zoom * offsetX + 65536 >> 1);
            shiftY = FixedPointMath.floorToInt(zoom * offsetY + 65536 >> 1);
        }
        if (useTransition) {
            // Negative source corners are clamped to 0 so that the cropped rectangle starts inside
            // viewBuffer.
            if (insetX + shiftX < 0) {
                shiftX = -insetX;
            }
            if (insetY + shiftY < 0) {
                shiftY = -insetY;
            }
            ImageScaler.drawScaledImage(g, viewBuffer, scaleBuffer, insetX + shiftX, insetY + shiftY, 176 - 2 * insetX, viewHeight - 2 * insetY, 0, 0, 176, viewHeight);
        } else {
            drawWorld(g);
        }
        if (gameState == 2) {
            // draw overview thumbnail of the level
            drawSprite(g, mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight(), 2, viewHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            // The marker colours below are fixed for car indices 0 to 2, so this block relies on
            // the three computer cars of race mode.
            final int thumbnailHeight = mapImage.getHeight();
            // car markers on the map
            if (playerIndex > 0) {
                g.setColor(0x000000);
                // Each marker is a black plus made of a 3x5 and a 5x3 rectangle with a 3x3
                // coloured centre. drawX * mapScale >> 10 converts track pixels to thumbnail
                // pixels.
                g.fillRect(mapOffset + 1 + (cars[0].drawX * mapScale >> 10),
                        viewHeight - thumbnailHeight - 1 + (cars[0].drawY * mapScale >> 10) - 1, 3, 5);
                g.fillRect(mapOffset + 1 + (cars[0].drawX * mapScale >> 10) - 1,
                        viewHeight - thumbnailHeight - 1 + (cars[0].drawY * mapScale >> 10), 5, 3);
                g.setColor(0xFFBB00);
                g.fillRect(mapOffset + 1 + (cars[0].drawX * mapScale >> 10),
                        viewHeight - thumbnailHeight - 1 + (cars[0].drawY * mapScale >> 10), 3, 3);
                g.setColor(0x000000);
                g.fillRect(mapOffset + 1 + (cars[1].drawX * mapScale >> 10),
                        viewHeight - thumbnailHeight - 1 + (cars[1].drawY * mapScale >> 10) - 1, 3, 5);
                g.fillRect(mapOffset + 1 + (cars[1].drawX * mapScale >> 10) - 1,
                        viewHeight - thumbnailHeight - 1 + (cars[1].drawY * mapScale >> 10), 5, 3);
                g.setColor(0x63FF10);
                g.fillRect(mapOffset + 1 + (cars[1].drawX * mapScale >> 10),
                        viewHeight - thumbnailHeight - 1 + (cars[1].drawY * mapScale >> 10), 3, 3);

                g.setColor(0x000000);
                g.fillRect(mapOffset + 1 + (cars[2].drawX * mapScale >> 10),
                        viewHeight - thumbnailHeight - 1 + (cars[2].drawY * mapScale >> 10) - 1, 3, 5);
                g.fillRect(mapOffset + 1 + (cars[2].drawX * mapScale >> 10) - 1,
                        viewHeight - thumbnailHeight - 1 + (cars[2].drawY * mapScale >> 10), 5, 3);
                g.setColor(0xBBBBBB);
                g.fillRect(mapOffset + 1 + (cars[2].drawX * mapScale >> 10),
                        viewHeight - thumbnailHeight - 1 + (cars[2].drawY * mapScale >> 10), 3, 3);
            }
            // The player's marker is drawn last so it sits on top of the others.
            g.setColor(0x000000);
            g.fillRect(mapOffset + 1 + (cars[playerIndex].drawX * mapScale >> 10),
                    viewHeight - thumbnailHeight - 1 + (cars[playerIndex].drawY * mapScale >> 10) - 1, 3, 5);
            g.fillRect(mapOffset + 1 + (cars[playerIndex].drawX * mapScale >> 10) - 1,
                    viewHeight - thumbnailHeight - 1 + (cars[playerIndex].drawY * mapScale >> 10), 5, 3);
            g.setColor(0xFF1000);
            g.fillRect(mapOffset + 1 + (cars[playerIndex].drawX * mapScale >> 10),
                    viewHeight - thumbnailHeight - 1 + (cars[playerIndex].drawY * mapScale >> 10), 3, 3);

            // speedLevel is the speed magnitude divided by 3800, and it sets the speed bar width
            // in drawHudIcon.
            speedLevel = CarPhysics.distanceAt(cars[playerIndex].velX * cars[playerIndex].velX + cars[playerIndex].velY * cars[playerIndex].velY) / 3800;
            drawHudIcon(g, viewWidth - 57, viewHeight, Graphics.BOTTOM | Graphics.LEFT, (byte) 5); // gauge panel
            drawHudIcon(g, viewWidth - 57, viewHeight, Graphics.BOTTOM | Graphics.LEFT, (byte) (15)); // speed bar
            drawHudIcon(g, viewWidth - 1, viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, (byte) 18);
            // Each warning lasts 3 seconds of lapTime from lastLapMark, and the lost warning takes
            // priority. With neither showing, a gap of more than 15 seconds since the last
            // checkpoint shows a two-line hint.
            if (lapLostWarning && lapTime - lastLapMark < 3000) {
                drawText(g, RacerMain.texts[69], viewWidth / 2, viewHeight / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
            } else if (lapSkippedWarning && lapTime - lastLapMark < 3000) {
                drawText(g, RacerMain.texts[70], viewWidth / 2, viewHeight / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
            } else if (raceClock - checkpointTimes[playerIndex] > 15000) {
                drawText(g, RacerMain.texts[71], viewWidth / 2, viewHeight / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, RacerMain.texts[72], viewWidth / 2, viewHeight / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (gameState == 1) {
            // traffic lights of the start countdown
            g.setColor(0xffffff);
            // The six light housings slide down over the first 2000 ms and reach viewHeight / 2 -
            // 14 at 2000 ms. After that, one lamp type is lit per second: type 10 from 2000 ms, 11
            // from 3000 ms and 12 from 4000 ms, until racing starts at 5000 ms.
            if (stateTime < 2000) { // lights move in
                drawHudIcon(g, 5, (int) (stateTime * viewHeight / 4000) - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, 16, (int) (stateTime * viewHeight / 4000) - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, 27, (int) (stateTime * viewHeight / 4000) - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);

                drawHudIcon(g, viewWidth - 20, (int) (stateTime * viewHeight / 4000) - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, viewWidth - 31, (int) (stateTime * viewHeight / 4000) - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, viewWidth - 42, (int) (stateTime * viewHeight / 4000) - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                return;
            }
            if (stateTime < 5000) {

                drawHudIcon(g, 5, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, 16, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, 27, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);

                drawHudIcon(g, viewWidth - 20, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, viewWidth - 31, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);
                drawHudIcon(g, viewWidth - 42, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 9);

                if (stateTime < 3000) {

                    drawHudIcon(g, 5, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 10);
                    drawHudIcon(g, 16, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 10);
                    drawHudIcon(g, 27, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 10);

                    drawHudIcon(g, viewWidth - 20, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 10);
                    drawHudIcon(g, viewWidth - 31, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 10);
                    drawHudIcon(g, viewWidth - 41, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 10);
                    return;
                }
                if (stateTime < 4000) {

                    drawHudIcon(g, 5, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 11);
                    drawHudIcon(g, 16, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 11);
                    drawHudIcon(g, 27, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 11);

                    drawHudIcon(g, viewWidth - 20, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 11);
                    drawHudIcon(g, viewWidth - 31, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 11);
                    drawHudIcon(g, viewWidth - 42, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 11);
                    return;
                }
                if (stateTime < 5000) {

                    drawHudIcon(g, 5, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 12);
                    drawHudIcon(g, 16, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 12);
                    drawHudIcon(g, 27, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 12);

                    drawHudIcon(g, viewWidth - 20, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 12);
                    drawHudIcon(g, viewWidth - 31, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 12);
                    drawHudIcon(g, viewWidth - 42, viewHeight / 2 - 14, Graphics.TOP | Graphics.LEFT, (byte) 12);
                    return;
                }
            }
        } else if (gameState == 3) {
            // finish image moving across the screen
            g.drawImage(finishSprite, (int) (lapTime * (viewWidth + finishSprite.getWidth() + 5) / 5000),
                    viewHeight / 2 + CarPhysics.sinTable[(int) (lapTime / 20) % 64] / 40,
                    Graphics.VCENTER | Graphics.RIGHT);
        }
    }
}
