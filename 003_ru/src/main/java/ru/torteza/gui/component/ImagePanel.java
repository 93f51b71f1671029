/*
 * A panel whose preferred, minimum and maximum sizes equal its image and which paints the image at
 * the origin. A managed panel in Performance rendering fills with the factory background color
 * instead of drawing the image.
 */
package ru.torteza.gui.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;
import ru.torteza.gui.factory.ComponentFactory;

public class ImagePanel extends JPanel {

    private Image image;

    private boolean managed;

    public ImagePanel(){
    	this(null, false);
    }

	public ImagePanel(Image image, boolean managed) {
		this.setImage(image, managed);
		// This resets the bounds, size included, to zero after setImage. The preferred, minimum
		// and maximum sizes from the image stay, so a layout manager can still size the panel from
		// them.
		this.setBounds(0,0,0,0);
	}
	
	public void setImage(Image image, boolean managed) {
		this.image = image;
		this.managed = managed;
		if (image != null){
			// With a null observer these return -1 for an image whose size is not yet known.
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			Dimension d = new Dimension(width, height);
			this.setPreferredSize(d);
			this.setSize(d);
			this.setMinimumSize(d);
			this.setMaximumSize(d);
		} else {
			// Clearing the overrides lets the panel fall back to its default computed sizes.
			this.setPreferredSize(null);
			this.setMinimumSize(null);
			this.setMaximumSize(null);
		}
	}

	public Image getImage(){
		return image;
	}
	
	public void setManaged(boolean managed){
		this.managed = managed;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Only the background fill is painted here, so a managed image is hidden while Performance
		// rendering is active.
		if (managed && GuiOptions.getRendering() == Rendering.Performance && image != null){
			g.setColor(ComponentFactory.getInstance().getBackGroundColor());
			g.fillRect(0, 0, getWidth(), getHeight());
		} else if (image != null){
			g.drawImage(image, 0, 0, null);
		} else {
			super.paintComponent(g);
		}
	}
}
