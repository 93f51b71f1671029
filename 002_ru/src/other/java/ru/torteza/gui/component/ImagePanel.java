/*
 * Shows an image at its natural size, unscaled, at the top-left corner, and fixes the panel's
 * preferred, minimum and maximum sizes to that image. A managed image is skipped in performance
 * rendering mode. Without an image, the panel paints like a plain JPanel and its size hints go
 * back to being computed.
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

    /**
     * Marks the image as one that performance rendering may replace with the factory background
     * colour.
     */
    private boolean managed;

    public ImagePanel() {
        this((Image) null, false);
    }

    public ImagePanel(Image image, boolean managed) {
        this.setImage(image, managed);

        // Resets position and current size to zero after setImage. The size hints stay, so a
        // layout manager can still give the panel the image size.
        this.setBounds(0, 0, 0, 0);
    }

    public void setImage(Image image, boolean managed) {
        this.image = image;
        this.managed = managed;

        if (image != null) {
            int width = image.getWidth(null);
            int height = image.getHeight(null);

            Dimension size = new Dimension(width, height);

            this.setPreferredSize(size);
            this.setSize(size);
            this.setMinimumSize(size);
            this.setMaximumSize(size);
        } else {
            this.setPreferredSize((Dimension) null);
            this.setMinimumSize((Dimension) null);
            this.setMaximumSize((Dimension) null);
        }
    }

    public Image getImage() {
        return image;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // In performance mode a managed image is replaced by a plain background fill
        if (managed && GuiOptions.getRendering() == Rendering.Performance && image != null) {
            g.setColor(ComponentFactory.getInstance().getBackGroundColor());
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        } else if (image != null) {
            g.drawImage(image, 0, 0, null);
        } else {
            super.paintComponent(g);
        }
    }
}
