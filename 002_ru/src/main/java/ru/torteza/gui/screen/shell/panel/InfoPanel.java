/*
 * Shell panel that displays status information passed as three strings.
 */
package ru.torteza.gui.screen.shell.panel;

import ru.torteza.gui.screen.Screen;

public interface InfoPanel extends Screen {

    /* Информация о состоянии */
    void setInfo(String middle, String termId, String time);

}
