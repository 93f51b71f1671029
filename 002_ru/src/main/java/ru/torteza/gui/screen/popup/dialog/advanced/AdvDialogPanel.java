/*
 * Shows a banner instead of text and buttons, either as a drawn Image or as an ImageIcon inside a
 * label. A press anywhere on the panel clicks the one DataButton made for UserCase.Ok, so the
 * whole banner acts as the Ok button. The dialog using this panel gets that same button from
 * createButton, whatever title it asks for. setMessage and resetButtons do nothing, so messages
 * and button resets sent by the dialog leave the banner as it is.
 */
package ru.torteza.gui.screen.popup.dialog.advanced;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.DataButton;
import ru.torteza.gui.screen.popup.dialog.DialogPanel;
import ru.torteza.gui.screen.popup.dialog.UserCase;

public class AdvDialogPanel implements DialogPanel {

    private final ImagePanel panel = new ImagePanel();
    
    /**
     * Created once in the constructor and returned by every createButton call.
     */
    private final ClickButton dataButton;
    
    
    public void showBanner(Image image) {
            
        panel.setVisible(false);
        panel.removeAll();
        //передаём наш image, но растягивать его не нужно...
        panel.setImage(image, false);
        //панель видна...
        panel.setVisible(true);
    }

    public void showBanner(ImageIcon image) {
            
        panel.setVisible(false);
        panel.removeAll();
        // Clears any earlier Image so only the label shows.
        panel.setImage(null, false);
        
        JLabel l = new JLabel(image);
        panel.add(l);
        
        //панель видна...
        panel.setVisible(true);
    }
    
    public AdvDialogPanel() {
        panel.addMouseListener(new LocalMouseListener());
        dataButton = new DataButton<>(UserCase.Ok);
    }
    
    public void setMessage(String message) {
    }
    
    public ClickButton createButton(String text) {
        return dataButton;
    }
    
    public JPanel getPanel() {
        return panel;
    }
    
    public void resetButtons() {
    }
    
    private class LocalMouseListener implements MouseListener {

        public void mouseClicked(MouseEvent e) {
            Logger.getLogger("start").info("mouseClicked");
        }

        /**
         * The button click fires on press, not on release.
         */
        public void mousePressed(MouseEvent e) {
            Logger.getLogger("start").info("mousePressed");
            dataButton.doClick();
        }

        public void mouseReleased(MouseEvent e) {
            Logger.getLogger("start").info("mouseReleased");
        }

        public void mouseEntered(MouseEvent e) { }

        public void mouseExited(MouseEvent e) { }
    }
    
}
