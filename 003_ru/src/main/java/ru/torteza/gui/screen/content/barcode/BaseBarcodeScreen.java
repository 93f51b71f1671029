/*
 * Drives a barcode screen through the Idle, Scan and Finish stages shown on the panel. setField
 * must run before any key reaches the text area, because key handling reads the field's stop key
 * and analyze uses the parser made there. Other keys switch Idle or Finish to Scan; the stop key
 * reads and clears the text, parses it, and either shows the values and sets Finish or goes back
 * to Idle with an error. Next sends the field, sum and data of the last result to each listener,
 * and Exit calls onExit on each.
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

/**
 * Screen that collects scanner input typed into the panel's text area, parses it when the field's
 * stop key (Enter by default) is released and hands the parsed result to listeners.
 */
public class BaseBarcodeScreen implements BarcodeScreen {
	private BarcodePanel panel;
	private Set<BarcodeListener> listeners;
	private BarcodeStage stage;
	private BarcodeParser parser;
	private BarcodeField field;
	/**
	 * Outcome of the last parse; null after a failed one, and read by the Next button handler.
	 */
	private BarcodeData result;
	private Logger log;

	public BaseBarcodeScreen(BarcodePanel panel) {
		if (panel == null) {
			throw new IllegalArgumentException("Нуждаюсь в панели");
		}
		this.panel = panel;
		this.panel.getTextArea().addKeyListener(new KeyListener());
		this.panel.getNext().addActionListener(new LocalActionListener());
		this.panel.getExit().addActionListener(new LocalExitListener());
		this.listeners = new HashSet<BarcodeListener>();
		// With log4j additivity off, these messages go only to the appenders of the "pay" logger
		// and are not passed on to parent loggers.
		this.log = Logger.getLogger("pay");
		this.log.setAdditivity(false);
	}

	@Override
	public void setField(MenuItem menuItem, BarcodeField barcodeField,
			Locale locale) {
		if (barcodeField == null) {
			throw new IllegalArgumentException("Нуждаюсь в BarcodeField");
		}
		log.info(new StringBuilder().append("Перехожу к экрану сканера штрих-кодов: ").append(barcodeField)
				.append(", locale=").append(locale).toString());
		this.field = barcodeField;
		this.panel.init(locale);
		this.panel.setInfo(menuItem.getService().getImage());
		setStage(BarcodeStage.Idle);
		this.parser = BarcodeParserFactory.createParcer(barcodeField.getParser());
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
		String data = this.panel.getTextArea().getText();
		// сбрасываем данные
		panel.getTextArea().setText("");
		log.info(new StringBuilder().append("Получена строка: ").append(data).toString());
		// пытаемся распарсить
		this.result = this.parser.parce(data);
		// смотрим на результат
		if (this.result == null) {
			log.error("Невозможно разобрать данные");
			// Если парсер не смог распарсить данные
			setStage(BarcodeStage.Idle);
			// Сообщаем о том, что данные не заполнены
			panel.setError();
			// Выходим из обработки
			return;
		}
		log.info(new StringBuilder().append("Получены данные: ").append(this.result).toString());
		// Values are shown in the map's iteration order; AutoInfoParser fills a LinkedHashMap, so
		// they come as fio, city, address.
		this.panel.setView(this.result.getData().values().toArray(new String[this.result.getData().size()]));
	}
	@Override
	public void afterShow() {
		// invokeLater runs the focus request on the event thread after pending events, so the text
		// area gets the incoming keystrokes.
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
			if (evt.getKeyCode() == field.getStopKey()) {
				log.info("Данные считаны");
				// Если был получен ключ завершения работы сканера штрих-кода
				analyze();
				// Finish is set only after a successful parse; on failure analyze has already
				// reset the stage to Idle.
				if (result != null) {
					setStage(BarcodeStage.Finish);
				}
			} else {
				// Ждем завершения сканирования
				if (stage == BarcodeStage.Idle || stage == BarcodeStage.Finish) {
					setStage(BarcodeStage.Scan);
				}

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
