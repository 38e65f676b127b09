/*
 * Keeps a scrolling view over a tile map loaded from a level resource, drawing tiles from one of
 * several tile sheets stored in a packed resource. The view is cached in an off-screen buffer one
 * tile wider and taller than needed, and that buffer is used as a ring: map column c and row r
 * land in buffer cell c % columnsPerBuffer, r % rowsPerBuffer. setPosition fills every cell, and
 * each scroll method then redraws only the column or row that enters as a whole tile is crossed.
 * paint draws the buffer four times so the wrap seam falls outside the view. loadMap and
 * selectTileSheet must run before setPosition, since drawing reads tileMap and the current sheet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScroller {
	public InputStream mapIS;
	public Image[] images;
	public int tilesPerRow;
	public int columnsPerBuffer;
	public int rowsPerBuffer;
	public int offsetX;
	public int offsetY;
	public int tileSize;
	public int paddedWidth;
	public int paddedHeight;
	public Image buffer;
	public Graphics bufferGraphics;
	public int viewColumn;
	public int viewRow;
	public int mapRows;
	public int mapColumns;
	public short[][] tileMap;
	public int level;
	private int tileSheet;
	public int width;
	public int height;
	public int tileColumn;
	public int tileRow;
	/**
	 * Sheets marked true stay in images after another sheet is selected; the others are dropped on
	 * a switch.
	 */
	private static final boolean[] keepCached = {true, true, false, false, false, false, false};
	/**
	 * Scratch buffer for map rows and entries; at 160 bytes and 2 bytes per tile, one map row can
	 * hold at most 80 columns.
	 */
	public byte[] data;
	// Builds a 16-bit value from a low byte (treated as unsigned) and a high byte
	private static short makeShort(byte low, byte high){
		int value;
		value = 0;
		if(low < 0)
			value = 256 + low;
		else
			value = low;
		int result;
		result = value + (high << 8);
		return (short)result;
	}
	public MapScroller(int w, int h, int tsize) {
		tilesPerRow = 1;
		data = new byte[0xa0];
		level = -1;
		tileSheet = -1;
		width = w;
		height = h;
		tileSize = tsize;
		// Rounds up to whole tiles plus one extra: with w 176 and tileSize 16, 175/16 + 2 gives 12
		// tiles, or 192 pixels, so a view shifted by part of a tile is still covered.
		paddedWidth = 2 + (w - 1) / tileSize;
		paddedWidth *= tileSize;
		paddedHeight = 2 + (h - 1) / tileSize;
		paddedHeight *= tileSize;
		columnsPerBuffer = paddedWidth / tileSize;
		rowsPerBuffer = paddedHeight / tileSize;
		buffer = null;
		bufferGraphics = null;
		try {
			buffer = Image.createImage(paddedWidth, paddedHeight);
		} catch(Exception e){
			System.out.println("Scroller Constructor Exception: " + e);
		}
		bufferGraphics = buffer.getGraphics();
		// Indexed as [column][row].
		tileMap = new short[80][80];
		images = new Image[7];
		for(int i=0;i<7;i++)
			images[i]=null;
	}
	public final void scrollDown(int val){
		offsetY += val;
		// Each whole tile crossed brings in map row viewRow + rowsPerBuffer. It shares a ring slot
		// with the top row viewRow that scrolls out, so it is drawn into that slot.
		while(offsetY >= tileSize){
			offsetY -= tileSize;
			if(viewRow < mapRows - rowsPerBuffer){
				int row = viewRow % rowsPerBuffer;
				int col = viewColumn % columnsPerBuffer;
				for(int i = 0; i < columnsPerBuffer; i++){
					drawTile(col, row,
							tileMap[i + viewColumn][viewRow
							+ rowsPerBuffer]
							);
					col++;
					col %= columnsPerBuffer;
				}
				viewRow++;
			}
			else{
				// At the bottom edge the offset is held at the tile's last pixel, so the view
				// cannot pass the last map row.
				offsetY = tileSize - 1;
			}
		}
	}
	// Draws one tile of the current sheet into the wrap-around buffer cell
	private void drawTile(int tcol, int trow, int tile){
		int x = tcol * tileSize;
		int y = trow * tileSize;
		bufferGraphics.setClip(x, y, tileSize, tileSize);
		// Shifts the sheet so the wanted tile falls inside the clipped cell: with tilesPerRow 8,
		// tile 10 is at sheet column 2, row 1, so the sheet is drawn 2 tiles left and 1 tile up.
		y = y - tile / tilesPerRow * tileSize;
		x = x - tile % tilesPerRow * tileSize;
		bufferGraphics.drawImage(images[tileSheet], x, y, 0);
	}
	public final void scrollLeft(int v){
		offsetX -= v;
		do{
			if(offsetX >= 0) break;
			offsetX += tileSize;
			if(viewColumn > 0){
				int row = viewRow % rowsPerBuffer;
				// The entering column viewColumn - 1 takes the slot of the rightmost column it
				// replaces; the rows start at the slot of viewRow and wrap around.
				int col = (viewColumn - 1) % columnsPerBuffer;
				for(int i = 0; i < rowsPerBuffer; i++){
					drawTile(col, row,
							tileMap[viewColumn - 1][viewRow
									+ i]);
					row++;
					row %= rowsPerBuffer;
				}
				viewColumn--;
			}
			else{
				offsetX = 0;
			}
		} while(true);
	}
	public final void loadMap(int index){
		if(level == index)
			return;
		level = index;
		mapIS = getClass().getResourceAsStream(
				"/level/map" + index +".m2b"
		);
		if(mapIS == null) System.out.println("Could not find map /level/map" + index +".m2b    !!!!!!");
		try {
			DataInputStream in = new DataInputStream(mapIS);
			// The header gives the column count in byte 0 and the row count in byte 2, each read
			// as a signed byte.
			in.readFully(data, 0, 4);
			mapColumns = data[0];
			mapRows = data[2];
			System.out.print("wi"+mapColumns);
			for(int j = 0; j < mapRows; j++){
				// Each row holds mapColumns tile indices as 16-bit values, low byte first.
				in.readFully(data, 0, mapColumns * 2);
				int k = 0;
				int l;
				for(l = 0; l < mapColumns; l++){
					tileMap[l][j] = makeShort(data[k],data[k+1]);
					k+=2;
				}
			}
			in.readFully(data, 0, 2);
			// The entry count is stored high byte first, so its bytes are passed in swapped order.
			short count = makeShort(data[1],data[0]);
			System.out.println("word"+count);
			entryCount = 0;
			for(int n = 0; n < count; n++){
				in.readFully(data, 0, 3);
				// Each entry is three unsigned bytes kept in three consecutive slots, and the
				// third is lowered by 61.
				entries[entryCount++] = makeShort(data[0],(byte)0);
				entries[entryCount++] = makeShort(data[1],(byte)0);
				entries[entryCount++] = (short)(makeShort(data[2],(byte)0)-61);
			}
			in.close();
		} catch(IOException e){
			System.out.println("LoadMap Exception: " + e);
		}
		// Turns the number of slots into the number of three-slot entries.
		entryCount/=3;
	}
	public short entries[] = new short[80*3];
	public int entryCount;
	public final void selectTileSheet(int sheet){
		if(tileSheet == sheet)
			return;
		// Frees the previous sheet unless keepCached marks it; a cached sheet is reused without
		// being loaded again.
		if(tileSheet != -1 && !keepCached[tileSheet])
			images[tileSheet] = null;
		tileSheet = sheet;
		if(images[tileSheet] != null)
			return;
		try {
			if(tileSheet == 1) images[tileSheet] = loadImage("gfx/map.bin",11325);
			if(tileSheet == 2) images[tileSheet] = loadImage("gfx/map.bin",650);
			if(tileSheet == 3) images[tileSheet] = loadImage("gfx/map.bin",51767);
			if(tileSheet == 4) images[tileSheet] = loadImage("gfx/map.bin",43126);
			if(tileSheet == 5) images[tileSheet] = loadImage("gfx/map.bin",35336);
			if(tileSheet == 6) images[tileSheet] = loadImage("gfx/map.bin",28882);
		} catch(Exception e){
			System.out.println("LoadTiles Exception: " + e);
		}
		// Tiles across the sheet, which drawTile uses to find a tile's column and row.
		tilesPerRow = images[tileSheet].getWidth() / tileSize;
		images[tileSheet].getHeight();
	}
	// Reads an image stored at the given offset of a packed resource, preceded by its 4-byte big-endian length
	private Image loadImage(String path, int offset){
		byte bytes[];
		try{
			DataInputStream inputstream = new DataInputStream(getClass().getResourceAsStream("/" + path));
			inputstream.skipBytes(offset);
			bytes = new byte[(inputstream.read() & 0xff) << 24 |
			                 (inputstream.read() & 0xff) << 16 |
			                 (inputstream.read() & 0xff) << 8 |
			                 inputstream.read() & 0xff];
			inputstream.readFully(bytes, 0, bytes.length);
			inputstream.close();
			System.gc();
		}
		catch(Exception exception){
			exception.printStackTrace();
			System.gc();
			return null;
		}
		return Image.createImage(bytes, 0, bytes.length);
	}
	public final void paint(Graphics g, int x, int y){
		// Pixel position inside the buffer of the view's top-left corner: with tileSize 16,
		// columnsPerBuffer 12, viewColumn 13 and offsetX 5, dx is 1*16 + 5 = 21.
		int dx = offsetX + (viewColumn % columnsPerBuffer) * tileSize;
		int dy = offsetY + (viewRow % rowsPerBuffer) * tileSize;
		x -= dx;
		y -= dy;
		// The four copies, at the base position, to the right, below right and below, cover the
		// part of the view that wraps past the buffer's right or bottom edge.
		g.drawImage(buffer, x, y, 0);
		x += paddedWidth;
		g.drawImage(buffer, x, y, 0);
		y += paddedHeight;
		g.drawImage(buffer, x, y, 0);
		x -= paddedWidth;
		g.drawImage(buffer, x, y, 0);
	}
	public final void scrollRight(int v){
		offsetX += v;
		do{
			if(offsetX < tileSize) break;
			offsetX -= tileSize;
			// Stops at mapColumns - columnsPerBuffer so the entering column viewColumn +
			// columnsPerBuffer stays inside the map; past that point the offset is held at
			// tileSize - 1.
			if(viewColumn < mapColumns - columnsPerBuffer){
				int row = viewRow % rowsPerBuffer;
				int col = viewColumn % columnsPerBuffer;
				for(int n = 0; n < rowsPerBuffer; n++){
					drawTile(col, row,
							tileMap[viewColumn
							+ columnsPerBuffer][viewRow + n]
							);
					row++;
					row %= rowsPerBuffer;
				}
				viewColumn++;
			}
			else{
				offsetX = tileSize - 1;
			}
		}while(true);
	}
	public final void setPosition(int x, int y){
		// Splits a pixel position into a tile and a remainder: x 40 with tileSize 16 gives
		// viewColumn 2 and offsetX 8.
		offsetX = x % tileSize;
		offsetY = y % tileSize;
		viewColumn = x / tileSize;
		viewRow = y / tileSize;
		tileColumn = x / tileSize;
		tileRow = y / tileSize;
		int col = tileColumn % columnsPerBuffer;
		int row = tileRow % rowsPerBuffer;
		for(int k = 0; k < rowsPerBuffer; k++){
			// After columnsPerBuffer steps, col wraps back to its start value, so each row starts
			// in the same buffer column.
			for(int l = 0; l < columnsPerBuffer; l++){
				drawTile(col, row,
						tileMap[l + viewColumn][k+viewRow]);
				col++;
				col %= columnsPerBuffer;
			}
			row++;
			row %= rowsPerBuffer;
		}
	}
	public final void scrollUp(int val){
		offsetY -= val;
		do{
			if(offsetY >= 0) break;
			offsetY += tileSize;
			if(viewRow > 0){
				int col = viewColumn % columnsPerBuffer;
				// The entering row viewRow - 1 takes the slot of the bottom row it replaces; at
				// the top edge the offset is held at 0.
				int row = (viewRow - 1) % rowsPerBuffer;
				for(int n = 0; n < columnsPerBuffer; n++){
					drawTile(col, row,
							tileMap[viewColumn + n][viewRow
							- 1]
							);
					col++;
					col %= columnsPerBuffer;
				}
				viewRow--;
			}
			else{
				offsetY = 0;
			}
		} while(true);
	}
}
