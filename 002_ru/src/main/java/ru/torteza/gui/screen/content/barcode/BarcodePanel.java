/*
 * Abstract image panel that a barcode screen drives: it supplies the text area and the Next and
 * Exit buttons the screen listens on, and shows the stage, parsed values, errors and a service
 * image.
 */
package ru.torteza.gui.screen.content.barcode;

import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JTextArea;

import ru.torteza.gui.component.ImagePanel;

abstract public class BarcodePanel extends ImagePanel {
  abstract public void init(Locale locale);

  abstract public void setStage(BarcodeStage stage);

  abstract public void setView(String[] value);

  abstract public void setError();

  abstract public JTextArea getTextArea();

  abstract public JButton getNext();

  abstract public JButton getExit();

  abstract public void setInfo(String image);
}
