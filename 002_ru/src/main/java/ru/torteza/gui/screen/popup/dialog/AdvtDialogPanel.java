/*
 * Dialog panel that also exposes an image panel for a banner.
 */
package ru.torteza.gui.screen.popup.dialog;

import ru.torteza.gui.component.ImagePanel;

public interface AdvtDialogPanel extends DialogPanel {
    public ImagePanel getBannerPanel();
}
