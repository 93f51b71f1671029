/*
 * Builds title, description and hall labels and a toggle button per Show; SessionPanel uses it to
 * fill its grid.
 */
package ru.torteza.gui.screen.content.bilektron;

import javax.swing.JLabel;
import javax.swing.JToggleButton;

public interface SessionFactory {
	
	public JLabel createTitleLabel(String data);
	public JLabel createDescLabel(String data);
	public JLabel createHallLabel(String data);
	public JToggleButton createShowButton(Show show);

}
