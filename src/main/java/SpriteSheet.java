/*
 * Holds images by index and draws them through a Graphics object supplied by setGraphics, which
 * must be called before any draw call. Images load on first use from "/<index>.png". If that
 * fails, they come from a packed "/image.dat" whose header is an offset table, and image i is the
 * bytes between offsets i and i+1. Frame drawing clips to a rectangle and draws the whole image
 * shifted, so only the wanted part shows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	protected Image[] images;
	private Graphics graphics;
	/**
	 * When false, the packed data is dropped after each fallback load, and the next fallback
	 * re-reads the file.
	 */
	private boolean keepData;
	private byte[] imageData;
	/**
	 * Has one more entry than the image count, and the last entry is the total data length.
	 */
	private int[] offsets;

	protected SpriteSheet(short size) {
		images = new Image[size];
	}

	public final void loadImage(int index) {
		try {
			images[index] = Image.createImage("/" + index + ".png");
		} catch (Exception ex) {
			loadImageData();
			try {
				images[index] = Image.createImage(imageData, this.offsets[index],
						this.offsets[index + 1] - this.offsets[index]);
			} catch (Exception ex1) {
			}
			if (!keepData) {
				this.imageData = null;
			}
		}
	}

	/**
	 * If both sources fail, the slot stays null. releaseImage and releaseAll only clear slots, so
	 * the next use reloads the image.
	 */
	private Image getImage(int index) {
		if (images[index] == null) {
			loadImage(index);
		}
		return images[index];
	}

	public final int getImageWidth(int index) {
		return getImage(index).getWidth();
	}

	public final int getImageHeight(int index) {
		return getImage(index).getHeight();
	}

	public final void releaseImage(int index) {
		images[index] = null;
	}

	public final void releaseAll() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	protected final void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public final void drawImage(int index, int x, int y) {
		graphics.drawImage(getImage(index), x, y, 0);
	}

	public final void drawImageFrame(int index, int x, int y, int width, int height,
			int offsetX, int offsetY) {
		setClip(x, y, width, height);
		drawImage(index, x + offsetX, y + offsetY);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void resetClip() {
		graphics.setClip(0, 0, 1000, 1000);
	}

	public final void setDrawColor(int color) {
		graphics.setColor(color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	/**
	 * Modes 1 and 2 draw one-pixel columns or rows with the source reversed. In mode 2 with height
	 * 6 and offsetY -2, row r shows source row 7 - r.
	 */
	public final void drawImageFrameMirrored(int index, int x, int y, int width, int height,
			int offsetX, int offsetY, int mirror) {
		switch (mirror) {
		case 0:
			drawImage(index, x + offsetX, y + offsetY);
			break;
		case 1:
			for (int col = 0; col < width; col++) {
				drawImageFrame(index, x + col, y, 1, height, col - width + 1
						+ offsetX, offsetY);
			}
			break;
		case 2:
			for (int row = 0; row < height; row++) {
				drawImageFrame(index, x, y + row, width, 1, offsetX, row
						- height + 1 + offsetY);
			}
			break;
		}
		// Leaves the clip set to the whole frame rectangle.
		setClip(x, y, width, height);
	}

	public final void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public final void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	private void loadImageData() {
		if (imageData == null) {
			DataInputStream dis = null;
			try {
				dis = RecordStoreUtil.openResource("/image.dat");
				// The first int is the image count, and one extra offset marks where the last
				// image ends.
				int count = dis.readInt() + 1;
				this.offsets = new int[count];
				for (int index = 0; index < count; index++) {
					offsets[index] = dis.readInt();
				}
				imageData = new byte[offsets[count - 1]];
				dis.readFully(imageData);
			} catch (Exception ex) {
			}
			// Closing is attempted even when reading failed, and any error from it is ignored.
			try {
				dis.close();
			} catch (Exception ex) {
			}
		}
	}
}
