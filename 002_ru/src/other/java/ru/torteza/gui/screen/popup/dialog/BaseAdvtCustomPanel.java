/*
 * Fills an advertising dialog with a message, a banner and one button per user case, and forwards
 * the chosen case to a PanelListener. The banner shows either a still image or, when none is
 * given, a label holding the animated icon. Pressing the banner reports UserCase.Cancel through a
 * hidden button. Each button disables itself when pressed, so the user cannot make it report
 * twice.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;

public class BaseAdvtCustomPanel implements CustomPanel {

    private AdvtDialogPanel dialogPanel;
    private PanelListener listener;


    public BaseAdvtCustomPanel(AdvtDialogPanel panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Нуждаюсь в PinCodePanel");
        }
        this.dialogPanel = panel;
    }

    public void init(DialogType type, String message, DisplayedUserCase[] cases,Image image,ImageIcon gifImage) {
     

        if (type == null) {
            throw new IllegalArgumentException("Нуждаюсь в DialogType");
        }
        dialogPanel.setMessage(message);

        ImagePanel bannerPanel =dialogPanel.getBannerPanel();        
           
     if (image != null){
        // The banner is hidden while its content is swapped and then shown again; removeAll drops
        // any GIF label left by an earlier call.
        bannerPanel.setVisible(false);  
        bannerPanel.removeAll();  
        bannerPanel.setImage(image, false);
        bannerPanel.setVisible(true);
     } 
     else{
         // With no still image, the image is cleared and gifImage is shown through a JLabel child
         // instead; a null gifImage gives an empty label.
         bannerPanel.setVisible(false);
         bannerPanel.removeAll();
         bannerPanel.setImage(null, false);
         JLabel gif = new JLabel(gifImage);
         bannerPanel.add(gif);
         bannerPanel.setVisible(true);
         }
         // Removing earlier LocalMouseListeners keeps only one on the banner, so after repeated
         // init calls a press still sends a single Cancel.
         for (MouseListener oldListener : bannerPanel.getMouseListeners()) {
             if (oldListener instanceof LocalMouseListener) {
                 bannerPanel.removeMouseListener(oldListener);
             }
         }
         bannerPanel.addMouseListener(new LocalMouseListener());


         if (cases != null) {
            for (DisplayedUserCase duc : cases) {
                ClickButton button = dialogPanel.createButton(duc.getText());
                // The user case travels on the button as the case client property and is read back
                // when the button is clicked.
                button.putClientProperty("case", duc.getUserCase());
                button.addActionListener(new LocalActionListener());
            }
        }
    }

    @Override
    public JPanel getPanel() {        
        return dialogPanel.getPanel();
    }

    @Override
    public void setListener(PanelListener listener) {
        this.listener = listener;
    }



    private class LocalActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Disables the clicked button before notifying; the PanelListener receives the
            // UserCase stored under case.
            if (e.getSource() instanceof ClickButton) {
                ClickButton cb = (ClickButton) e.getSource();
                cb.setEnabled(false);
                if (listener != null) {
                    listener.onUserAction(cb.getClientProperty("case"));
                }
            }
        }
    }

    private class LocalMouseListener implements MouseListener{

        /**
         * An off-screen button that sends a banner press down the same LocalActionListener path as
         * a real dialog button.
         */
        private ClickButton dataButton = new ClickButton();

        public LocalMouseListener() {
            dataButton.putClientProperty("case", UserCase.Cancel);
            dataButton.addActionListener(new LocalActionListener());
        }


        @Override
        public void mouseClicked(MouseEvent e) {
            Logger.getLogger("start").info("mouseClicked");
        }

        @Override
        public void mousePressed(MouseEvent e) {  
            Logger.getLogger("start").info("mousePressed");
            // Cancel fires on press, not on release; that click disables this button, and the next
            // init brings a new listener with a fresh button.
            dataButton.doClick();
            
        }

        @Override
        public void mouseReleased(MouseEvent e) {
           Logger.getLogger("start").info("mouseReleased");
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            
        }
    }
}
