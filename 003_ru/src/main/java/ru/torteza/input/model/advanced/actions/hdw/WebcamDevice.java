/*
 * Camera operations: open, close, checks for open and ready state, and capturing one image.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.awt.image.BufferedImage;

public interface WebcamDevice
{
	public BufferedImage capture();

	public boolean isOpen();

	public void open();

	public boolean isReady();

	public void close();
}
