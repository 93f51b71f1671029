/*
 * Runs a barcode scanning screen on a BarcodePanel: scanner input is typed into the panel's text
 * area, and releasing the field's stop key passes the collected text to the field's parser. A
 * successful parse moves to Finish and shows the values, while a null result returns to Idle with
 * an error. The last result is kept for the Next button, which passes its sum and data map to each
 * listener. setField must be called before keys arrive, because the key handler reads the field
 * and analyze uses the parser.
 */
package ru.torteza.gui.screen.content.barcode;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.barcode.parser.BarcodeData;
import ru.torteza.gui.screen.content.barcode.parser.BarcodeParser;
import ru.torteza.gui.screen.content.barcode.parser.BarcodeParserFactory;
import ru.torteza.reference.menu.MenuItem;

public class BaseBarcodeScreen implements BarcodeScreen {
  private BarcodePanel panel;
  /**
   * A HashSet drops duplicate listeners and calls them in no fixed order.
   */
  private Set<BarcodeListener> listeners;
  private BarcodeStage stage;
  private BarcodeParser parser;
  private BarcodeField field;
  private BarcodeData result;
  private Logger log;

  public BaseBarcodeScreen(BarcodePanel panel) {
    if (panel == null) {
      throw new IllegalArgumentException("Нуждаюсь в панели");
    }
    this.panel = panel;
    panel.getTextArea().addKeyListener(new KeyListener());
    panel.getNext().addActionListener(new LocalActionListener());
    panel.getExit().addActionListener(new LocalExitListener());
    listeners = new HashSet<>();
    // With additivity off, messages sent to the "pay" logger do not reach parent appenders.
    log = Logger.getLogger("pay");
    log.setAdditivity(false);
  }

  @Override
  public void setField(MenuItem item, BarcodeField field, Locale locale) {
    if (field == null) {
      throw new IllegalArgumentException("Нуждаюсь в BarcodeField");
    }
    log.info("Перехожу к экрану сканера штрих-кодов: " + field + ", locale=" + locale);
    this.field = field;
    panel.init(locale);
    // item must be non-null, because its service image is read here.
    panel.setInfo(item.getService().getImage());

    setStage(BarcodeStage.Idle);
    // A null or unknown parser name yields DefaultParser, whose null result sends every scan back
    // to Idle with an error.
    parser = BarcodeParserFactory.createParcer(field.getParser());
  }

  @Override
  public void addListener(BarcodeListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  @Override
  public JPanel getPanel() {
    return panel;
  }

  private void setStage(BarcodeStage stage) {
    this.stage = stage;
    panel.setStage(stage);
  }

  private void analyze() {
    String data = panel.getTextArea().getText();
    // Clearing the area here means the next scan starts from empty text, whether or not this one
    // parses.
    panel.getTextArea().setText("");
    log.info("Получена строка: " + data);
    result = parser.parce(data);
    if (result == null) {
      log.error("Невозможно разобрать данные");
      setStage(BarcodeStage.Idle);
      panel.setError();
    } else {
      log.info("Получены данные: " + result);
      panel.setView(result.getData().values().toArray(new String[result.getData().size()]));
    }
  }

  @Override
  public void afterShow() {
    // Deferred to a later event-queue pass so that focus is requested after the show has been
    // processed and scanner input goes to the text area.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        panel.getTextArea().requestFocus();
      }
    });
  }

  @Override
  public void afterHide() {

  }

  private class KeyListener extends KeyAdapter {
    @Override
    public void keyReleased(KeyEvent evt) {
      // The field's stop key (Enter by default) ends a scan. Any other key starts a new one from
      // Idle or Finish.
      if (evt.getKeyCode() == field.getStopKey()) {
        log.info("Данные считаны");
        analyze();
        // Finish is set only on success; on failure analyze has already reset the stage to Idle.
        if (result != null) {
          setStage(BarcodeStage.Finish);
        }
      } else if (stage == BarcodeStage.Idle
          || stage == BarcodeStage.Finish) {
        setStage(BarcodeStage.Scan);
      }
    }
  }

  private class LocalActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      for (BarcodeListener bl : listeners) {
        bl.onBarcode(field, result.getSumTrade(), result.getData());
      }
    }
  }

  private class LocalExitListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      for (BarcodeListener bl : listeners) {
        bl.onExit();
      }
    }
  }
}
