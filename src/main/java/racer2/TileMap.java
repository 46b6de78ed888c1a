package racer2;

import engine.MenuScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	public static short[][] tiles;
	public static Image tileset;
	public static Image buffer;

	public static Graphics bufferGraphics;
	public static int viewCols;
	public static int viewRows;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int startCol;
	public static int startRow;
	public static int endCol;
	public static int endRow;
	public static int tilesPerRow;
	int width;
	int height;
	static boolean firstDraw=true;
	static int lineX1;
	static int lineY1;
	static int lineX2;
	static int lineY2;

	public TileMap(int viewWidth, int viewHeight) throws NullPointerException, IllegalArgumentException {

		// Estimate view area in number of tiles
		viewCols = viewWidth % 8 == 0 ?
				(viewWidth / 8) + 2 :
				(viewWidth / 8) + 3;
		viewRows = viewHeight % 8 == 0 ?
				(viewHeight / 8) + 2 :
				(viewHeight / 8) + 3;

		// Size of the backbuffer holding the visible tiles plus a border
		bufferWidth = viewCols * 8;
		bufferHeight = viewRows * 8;

		// Create the tile buffer image
		buffer = Image.createImage(bufferWidth, bufferHeight);

		// Create the graphics object to draw on the buffer image
		bufferGraphics = buffer.getGraphics();

	}

	public final void setSize(int col, int row){
		width=col*8;
		height=row*8;
		startCol=0;
		startRow=0;
		endCol=col;
		endRow=row;
	}

	public static void reset(){
		firstDraw=true;
	}

	public static void drawMap(Graphics g) throws NullPointerException {
		// Tile range currently under the camera; 8 is the tile size in pixels throughout.
		int startX=RaceCanvas.cameraX/8;
		int startY=RaceCanvas.cameraY/8;
		int endX=startX+viewCols;
		int endY=startY+viewRows;

		if(endX > tiles.length)
			endX=tiles.length;
		if(endY > tiles[0].length)
			endY=tiles[0].length;

		// Draw vertical strip:
		if(!firstDraw){  // Avoid these checks on the first run
			// Fill in the strip between the ends:
			if(startX < TileMap.startCol) {
				endX=TileMap.startCol;
			}else if(endX > TileMap.endCol) {
				startX=TileMap.endCol;
			}
		}else{
			TileMap.startCol=startX+1;
			TileMap.endCol=endX+1;
			firstDraw=false;
		}
		if((startX != TileMap.startCol) &&
				(endX != TileMap.endCol)){
			for(int col=startX; col < endX; col++){
				// Buffer positions wrap modulo the view size, so a column always reuses the same
				// buffer slot.
				int destX = (col) % viewCols * 8;
				for(int row=startY; row < endY; row++){
					int destY = (row) % viewRows * 8;
					// Only the low 12 bits choose the tile; higher bits are ignored here.
					int aTile = tiles[col][row]&0xfff;
					MenuScreen.drawSprite(bufferGraphics, tileset,
							(aTile%tilesPerRow)*8, (aTile/tilesPerRow)*8, 8,8, destX, destY, 0);
				}
			}
		}
		// Draw horizontal strip:
		if(startX < TileMap.startCol){
			// The vertical strip already covered these columns, so the horizontal strip only spans
			// the rest.
			startX=endX;
			if((endX=RaceCanvas.cameraX/8+viewCols) > tiles.length)
				endX=tiles.length;
		}else if(endX > TileMap.endCol){
			endX=startX;
			startX=RaceCanvas.cameraX/8;
		}
		if(startY < TileMap.startRow){
			endY=TileMap.startRow;
		}else if(endY > TileMap.endRow){
			startY=TileMap.endRow;
		}
		if(endX > tiles.length)
			endX=tiles.length;
		if(endY > tiles[0].length)
			endY=tiles[0].length;

		if((startY != TileMap.startRow) &&
				(endY != TileMap.endRow)){
			for(int row=startY; row < endY; row++){
				int destY = (row) % viewRows * 8;
				for(int col=startX; col < endX; col++){
					int destX = (col) % viewCols * 8;
					int aTile = tiles[col][row]&0xfff;
					MenuScreen.drawSprite(bufferGraphics, tileset,
							(aTile%tilesPerRow)*8, (aTile/tilesPerRow)*8, 8,8, destX, destY, 0);
				}
			}
		}
		startCol=RaceCanvas.cameraX/8;
		startRow=RaceCanvas.cameraY/8;
		endCol=startCol+viewCols;
		endRow=startRow+viewRows;
		if(endCol > tiles.length)
			endCol=tiles.length;
		if(endRow > tiles[0].length)
			endRow=tiles[0].length;

		int destY = (startRow) % viewRows * 8;
		int destX = (startCol) % viewCols * 8;
		// Adding bufferWidth keeps the position positive so the modulo splits below stay in
		// 0..bufferWidth.
		destX=RaceCanvas.cameraX-(RaceCanvas.cameraX%8)-destX+bufferWidth;
		destY=RaceCanvas.cameraY-(RaceCanvas.cameraY%8)-destY+bufferHeight;
		
		// Draw the wrapping off-screen buffer in four parts, adjusted for the camera
		MenuScreen.drawSprite(g, buffer, 0, 0, bufferWidth, bufferHeight, destX, destY, 0x28);
                MenuScreen.drawSprite(g, buffer, destX%bufferWidth, 0, bufferWidth-destX%bufferWidth, bufferHeight, destX, destY, 0x24);
                MenuScreen.drawSprite(g, buffer, 0, destY%bufferHeight, bufferWidth, bufferHeight-destY%bufferHeight, destX, destY, 0x18);
                MenuScreen.drawSprite(g, buffer, destX%bufferWidth, destY%bufferHeight, bufferWidth-destX%bufferWidth, bufferHeight-destY%bufferHeight, destX, destY, 0x14);
		
	}


	/*
	 * @param image An image to use as the tileset
	 */
	public static void setTileset(Image image) throws NullPointerException, IllegalArgumentException {
		tilesPerRow = image.getWidth() / 8;
		tileset = image;
	}

	/**
	 * Coordinates wrap modulo the buffer size; a line spanning a wrap edge has its start shifted
	 * by one buffer size so it runs across the seam.
	 */
	public static void drawLine(int locX1, int locY1, int locX2, int locY2) {
		lineX1=locX1%bufferWidth;
		lineY1=locY1%bufferHeight;
		lineX2=locX2%bufferWidth;
		lineY2=locY2%bufferHeight;

		// Compare integer divisions to see if coordinates are in different buffers
		if((locX1/bufferWidth)!=(locX2/bufferWidth)){
			//We crossed a screen boundary
			if(lineX2<lineX1){
				// Decrement
				bufferGraphics.drawLine(lineX1-bufferWidth, lineY1, lineX2, lineY2);
			}else{
				// Increment
				bufferGraphics.drawLine(lineX1+bufferWidth, lineY1, lineX2, lineY2);
			}
			return;
		}
		if((locY1/bufferHeight)!=(locY2/bufferHeight)){
			//We crossed a screen boundary
			if(lineY2<lineY1){
				// Decrement
				bufferGraphics.drawLine(lineX1, lineY1-bufferHeight, lineX2, lineY2);
			}else{
				// Increment
				bufferGraphics.drawLine(lineX1, lineY1+bufferHeight, lineX2, lineY2);
			}
			return;
		}
		// If nothing else, this is a simple line:
		bufferGraphics.drawLine(lineX1, lineY1, lineX2, lineY2);
		return;
	}

}
