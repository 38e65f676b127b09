/*
 * Draws a whole image or one frame of it, which can be shifted to an edge or the centre of a 176
 * by 208 area. Each draw method first loads the image if needed and draws nothing if loading
 * fails, so a failed load is tried again on the next draw. unload drops the image until that next
 * draw. The frame size is the image size divided by the column and row counts given at
 * construction.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image split into a grid of equal frames. It loads lazily from gfx/map.bin at offset, or
 * from its path.
 */
public final class SpriteImage {
	public Image image;
	public boolean loaded;
	public int imageWidth;
	public int offset;
	public int areaWidth;
	public int imageHeight;
	public int areaHeight;
	public int frameWidth;
	public int frameHeight;
	private int columns;
	private int rows;
	private String imagePath;
	/**
	 * frameWidth and frameHeight stay 1 until a load succeeds.
	 */
	public SpriteImage(int imageOffset, int frameColumns, int frameRows, boolean loadNow){
		areaWidth = 176;
		areaHeight = 208;
		columns = 1;
		rows = 1;
		imageWidth = 0;
		imageHeight = 0;
		frameWidth = 1;
		frameHeight = 1;
		offset = imageOffset;
		columns = frameColumns;
		rows = frameRows;
		image = null;
		loaded = false;
		if(loadNow)
			load();
	}
	public SpriteImage(String path, int frameColumns, int frameRows, boolean loadNow){
		areaWidth = 176;
		areaHeight = 208;
		columns = 1;
		rows = 1;
		imageWidth = 0;
		imageHeight = 0;
		frameWidth = 1;
		frameHeight = 1;
		columns = frameColumns;
		rows = frameRows;
		image = null;
		loaded = false;
		// Any later load, such as a draw after unload(), reads the same path again.
		imagePath = path;
		if(loadNow)
			loadFromPath(path);
	}
	public final void unload(){
		image = null;
		loaded = false;
	}
	public final void drawAligned(Graphics g, int x, int y, int anchor){
		if(!loaded)
			load();
		if(loaded){
			int dx = 0;
			int dy = 0;
			// Bit 0x20 puts the frame at the bottom and bit 8 at the right; bit 2 centres it
			// horizontally and bit 1 vertically, and these later checks override the earlier ones.
			// With areaWidth 176, frameWidth 32 and anchor 2, dx is 72.
			if((anchor & 0x20) != 0)
				dy = areaHeight - frameHeight;
			if((anchor & 8) != 0)
				dx = areaWidth - frameWidth;
			if((anchor & 2) != 0)
				dx = (areaWidth - frameWidth) / 2;
			if((anchor & 1) != 0)
				dy = (areaHeight - frameHeight) / 2;
			draw(g, dx + x, dy + y);
		}
	}
	public final void draw(Graphics g, int x, int y){
		if(!loaded)
			load();
		if(loaded){
			g.setClip(x, y, imageWidth, imageHeight);
			g.drawImage(image, x, y, 0);
		}
	}
	public final void drawFrame(Graphics g, int x, int y, int frame){
		if(!loaded)
			load();
		if(loaded){
			g.setClip(x, y, frameWidth, frameHeight);
			int col = frame % columns;
			if(col < 0)
				col = -col;
			// Frames run left to right, then down: with 4 columns, frame 5 is column 1, row 1, so
			// the image is drawn one frame left and one frame up, and the clip shows only that
			// frame.
			int drawX = x - col * frameWidth;
			int drawY = y - frame / columns * frameHeight;
			g.drawImage(image, drawX, drawY, 0);
		}
	}
	public final void drawFrameAligned(Graphics g, int x, int y, int frame, int anchor){
		if(!loaded)
			load();
		if(loaded){
			int dx = 0;
			int dy = 0;
			if((anchor & 0x20) != 0)
				dy = areaHeight - frameHeight;
			if((anchor & 8) != 0)
				dx = areaWidth - frameWidth;
			if((anchor & 2) != 0)
				dx = (areaWidth - frameWidth) / 2;
			if((anchor & 1) != 0)
				dy = (areaHeight - frameHeight) / 2;
			drawFrame(g, dx + x, dy + y, frame);
		}
	}
	private boolean load(){
		// A path, when set, takes priority over the offset.
		if(imagePath != null)
			return loadFromPath(imagePath);
		try{
			image = readResourceImage("gfx/map.bin",offset);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			frameWidth = imageWidth / columns;
			frameHeight = imageHeight / rows;
			loaded = true;
		}
		catch(Exception e)
		{
			// A null image from readResourceImage throws inside the try and ends up here, leaving
			// loaded false.
			loaded = false;
		}
		return loaded;
	}
	private boolean loadFromPath(String path) {
		try{
			image = Image.createImage(path);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			frameWidth = imageWidth / columns;
			frameHeight = imageHeight / rows;
			loaded = true;
		}
		catch(Exception e)
		{
			loaded = false;
		}
		return loaded;
	}
	// Reads an image stored at the given offset of a packed resource, preceded by its 4-byte big-endian length
	private Image readResourceImage(String path, int offset) {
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
}
