/*
 * Builds the application's main window: an undecorated frame that exits the application on close
 * and is sized to ScreenUtil's screen size. When ScreenUtil.isFullScreen() is true, it also
 * becomes the full-screen window of a screen device.
 */
package ru.torteza.gui.component;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import ru.torteza.gui.utils.ScreenUtil;

public class BaseFrame extends JFrame {
	public BaseFrame() {
		super();

		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setSize(ScreenUtil.getScreenSize());
		this.setUndecorated(true);
		this.setTitle("Terminal v5");

		if (ScreenUtil.isFullScreen()) {
			GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice().setFullScreenWindow(this);
		}
	}

	public BaseFrame(GraphicsConfiguration gc) {
		super(gc);

		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setSize(ScreenUtil.getScreenSize());
		this.setUndecorated(true);
		this.setTitle("Terminal v5");

		if (ScreenUtil.isFullScreen()) {
			// Uses the device of the given configuration, so the frame goes full screen on that
			// screen rather than on the default one.
			gc.getDevice().setFullScreenWindow(this);
		}
	}
}
