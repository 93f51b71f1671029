/*
 * Mouse listener that selects its button in the owning ServiceSelectorPanel as soon as the mouse
 * is pressed, before the click completes; presses on disabled buttons are ignored.
 */
package ru.torteza.skin.smoke.content.universal.selector;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.syvovio.gui.widgets.IconLabelButton;

class ButtonMouseListener extends MouseAdapter {

    final IconLabelButton button;
    final ServiceSelectorPanel owner;

    ButtonMouseListener(ServiceSelectorPanel owner, IconLabelButton button) {
        super();
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void mousePressed(MouseEvent me) {
        super.mousePressed(me);

        if (button.isEnabled()) {
            owner.selectButton(button);
        }
    }
}
