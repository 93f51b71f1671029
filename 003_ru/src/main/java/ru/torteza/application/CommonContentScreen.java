/*
 * Adapts a CommonScreen to the ContentScreen interface. The panel is fetched from the wrapped
 * screen on every request, and the show and hide hooks do nothing.
 */
package ru.torteza.application;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui2.screen.CommonScreen;

public final class CommonContentScreen implements ContentScreen {
    private CommonScreen screen;

    public CommonContentScreen(CommonScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void afterShow() {
    }

    @Override
    public final void afterHide() {
    }

    @Override
    public final JPanel getPanel() {
        return screen.getPanel();
    }
}
