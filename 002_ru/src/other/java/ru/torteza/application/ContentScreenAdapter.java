/*
 * Exposes a CommonScreen as a ContentScreen by returning the wrapped screen's panel. Its show and
 * hide hooks do nothing.
 */
package ru.torteza.application;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui2.screen.CommonScreen;

/**
 * Адаптер интерфейса ContentScreen.
 */
public class ContentScreenAdapter implements ContentScreen {

    private CommonScreen screen;
    
    public ContentScreenAdapter(CommonScreen screen) {
        // screen is not checked, so a null screen makes getPanel throw.
        this.screen = screen;
    }

    @Override
    public void afterShow() {
    }

    @Override
    public void afterHide() {
    }

    @Override
    public JPanel getPanel() {
        return screen.getPanel();
    }
}
