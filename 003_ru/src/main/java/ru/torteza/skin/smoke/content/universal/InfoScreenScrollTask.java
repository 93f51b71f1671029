/*
 * Event-thread task queued by InfoScreen after new text is set: it scrolls the text back to the
 * top and lays out the custom scrollbar again. It reads and updates the screen's shared firstLoad
 * flag.
 */
package ru.torteza.skin.smoke.content.universal;

import javax.swing.JScrollPane;

import org.syvovio.gui.widgets.KsScrollBarUI;

/*
 * Задача на обновление текстовой области.
 */
final class InfoScreenScrollTask implements Runnable {
	private InfoScreen screen;
	
	/**
	 * @param screen
	 * 		экран с прокручиваемым текстом
	 */
	protected InfoScreenScrollTask(InfoScreen screen) {
	    this.screen = screen;
	}
	
	/**
	 * Сбрасывает прокрутку и обновляет полосу прокрутки под загруженный текст.
	 */
	@Override
	public final void run() {
        ((JScrollPane) screen.scrollTextPane.getWidget()).getVerticalScrollBar().setValue(0);
        ((KsScrollBarUI) ((JScrollPane) screen.scrollTextPane.getWidget()).getVerticalScrollBar().getUI())
        	.layoutScrollBar(((JScrollPane) screen.scrollTextPane.getWidget()).getVerticalScrollBar(), true);
        // On the first run the scrollbar buttons are not updated; that run only clears firstLoad,
        // so later runs update the buttons and repaint.
        if (!screen.firstLoad) {
	        ((KsScrollBarUI) ((JScrollPane) screen.scrollTextPane.getWidget()).getVerticalScrollBar().getUI())
		    	.updateButtons(10, 10);
	        ((JScrollPane) screen.scrollTextPane.getWidget()).repaint();
        }
        else {
        	screen.firstLoad = false;
        }
	}
}
