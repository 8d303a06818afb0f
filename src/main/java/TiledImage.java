/*
 * Loads an image through GameCanvas.loadImage and draws single frames cut from it as equal-width
 * columns. A failed load prints an error and is retried on every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage {
	private Image image;
	private boolean loaded;
	private String path;
	private int columns = 1;
	private int rows = 1;
	private int width = 0;
	private int height = 0;
	private int frameWidth = 1;
	private int frameHeight = 1;

	/**
	 * The last two arguments are unused, and rows is always one.
	 */
	public TiledImage(String path, int columns, int ignoredCount, boolean ignoredFlag) {
		this.path = path;
		this.columns = columns;
		this.rows = 1;
		this.image = null;
		this.loaded = false;
		this.load();
	}

	private boolean load() {
		try {
			this.image = GameCanvas.loadImage(this.path);
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
			this.frameWidth = this.width / this.columns;
			this.frameHeight = this.height / this.rows;
			this.loaded = true;
		} catch (Exception e) {
			System.out.println("ERROR: chargement d'Image: " + String.valueOf(this.path));
			this.loaded = false;
		}

		return this.loaded;
	}

	// draws one frame of the sheet, clipped to the frame size
	public final void draw(Graphics g, int x, int y, int frame) {
		if (!this.loaded) {
			this.load();
		}

		if (this.loaded) {
			g.setClip(x, y, this.frameWidth, this.frameHeight);
			int offsetX;
			if ((offsetX = frame % this.columns) < 0) {
				offsetX = -offsetX;
			}

			// Example: frame 6 of a four-column sheet with 16-pixel frames is column 2, so the
			// image shifts 32 pixels left under the clip.
			offsetX = x - offsetX * this.frameWidth;
			int offsetY = y - frame / this.columns * this.frameHeight;
			g.drawImage(this.image, offsetX, offsetY, 0);
		}

		// The clip resets to a 240 by 320 area after every call, even when nothing was drawn.
		g.setClip(0, 0, 240, 320);
	}
}
