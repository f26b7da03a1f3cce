/*
 * Swing panel that paints one image over its normal background, placed by a SwingConstants anchor
 * and blended with a constant alpha.
 */
package zenvizo.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import zenvizo.util.ClassVersion;

/**
 * Panneau qui dessine une image de fond, plac&#233;e selon une ancre SwingConstants (NORTH, EAST,
 * CENTER...) avec une transparence.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class BackgroundImagePanel extends JPanel {
	private final Image image;
	private int anchor = SwingConstants.CENTER;
	/**
	 * Alpha for AlphaComposite, where 1 is opaque; a value outside 0..1 makes getInstance throw
	 * IllegalArgumentException during painting.
	 */
	private float transparency = 1f;

	public BackgroundImagePanel(Image image) {
		this.image = image;
	}

	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null)
			return;
		// The sizes are -1 while the image is still loading; with the panel as observer, it is
		// repainted as data arrives.
		int w = image.getWidth(this), h = image.getHeight(this);
		// Starts centred, e.g. a 100-wide image in a 300-wide panel gives x 100. Each anchor then
		// sets only the coordinates it fixes, so NORTH stays centred horizontally and unknown
		// anchors stay centred. A larger image gets negative offsets and is clipped.
		int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
		switch (anchor) {
		case SwingConstants.NORTH: y = 0; break;
		case SwingConstants.SOUTH: y = getHeight() - h; break;
		case SwingConstants.EAST: x = getWidth() - w; break;
		case SwingConstants.WEST: x = 0; break;
		case SwingConstants.NORTH_EAST: x = getWidth() - w; y = 0; break;
		case SwingConstants.NORTH_WEST: x = 0; y = 0; break;
		case SwingConstants.SOUTH_EAST: x = getWidth() - w; y = getHeight() - h; break;
		case SwingConstants.SOUTH_WEST: x = 0; y = getHeight() - h; break;
		default:
		}
		// The composite is set on a copy, so the Graphics shared with child painting is left
		// unchanged.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
		g2.drawImage(image, x, y, this);
		g2.dispose();
	}
}
