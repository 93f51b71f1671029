/*
 * Builds a grid of toggle buttons, one per show, under a title row for each session and a label
 * row for each hall, and keeps at most one of them selected. init rebuilds the whole panel from
 * SessionData, creating every widget through the SessionFactory; selecting a button clears the
 * others and reports its show to every listener, while unselecting reports null.
 */
package ru.torteza.gui.screen.content.bilektron;

import info.clearthought.layout.TableLayout;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ru.torteza.gui.utils.Scaler;

public class SessionPanel {
	private JPanel panel;
	private SessionFactory factory;
	private List<JToggleButton> buttons;
	private LocalActionListener listener;
	private List<SessionPanelListener> listeners;

	public SessionPanel(SessionFactory factory) {
		// Сохраняем внутри фабрику
		this.factory = factory;
		// Создаем панель
		this.panel = new JPanel();
		this.panel.setOpaque(false);
		this.buttons = new LinkedList<JToggleButton>();
		this.listener = new LocalActionListener();
		// Создаем массив слушателей
		this.listeners = new LinkedList<SessionPanelListener>();
	}

	public void init(SessionData sessionData) {
		// Очищаем набор кнопок
		this.buttons.clear();
		// Прячем панель
		panel.setVisible(false);
		// Очищаем панель
		panel.removeAll();
		TableLayout layout = new TableLayout();
		double wdt = Scaler.x(58);
		// Eighteen columns: margins, the hall label column at index 2, a gap, thirteen equal show
		// columns at indices 4 to 16, and a closing margin.
		layout.setColumn(new double[] { Scaler.x(7), Scaler.x(12),
				Scaler.x(250), Scaler.x(7), wdt, wdt, wdt, wdt, wdt,
				wdt, wdt, wdt, wdt, wdt, wdt, wdt, wdt, Scaler.x(7) });
		int cnt = 0;
		for (Session s : sessionData.getSessions()) {
			cnt += s.getHalls().length;
		}
		// One title row per session, a button row plus a 20-unit spacer row per hall, and top and
		// bottom margins; two sessions with 1 and 2 halls give 3*2+2+2 = 10 rows.
		double[] rows = new double[(cnt << 1) + sessionData.getSessions().length
				+ 2];
		int pos = 0;
		rows[pos++] = Scaler.y(7);
		for (Session s : sessionData.getSessions()) {
			rows[pos++] = Scaler.y(50);
			for (int j = 0; j < s.getHalls().length; j++) {
				rows[pos++] = Scaler.y(50);
				rows[pos++] = Scaler.y(20);
			}
		}
		rows[pos] = Scaler.y(7);
		layout.setRow(rows);
		panel.setLayout(layout);
		pos = 1;
		for (Session session : sessionData.getSessions()) {
			panel.add(factory.createTitleLabel(session.getTitle()), "1," + pos + ",17," + pos);
			pos++;
			for (int i = 0; i < session.getHalls().length; i++) {
				Hall h = session.getHalls()[i];
				panel.add(factory.createHallLabel(h.getName()), "2," + pos);
				for (int j = 0; j < h.getShows().length; j++) {
					// Only the first 13 shows get a button, matching the thirteen show columns;
					// show j goes to column j+4.
					if (j < 13) {
						Show s = h.getShows()[j];
						JToggleButton btn = factory.createShowButton(s);
						btn.addActionListener(listener);
						buttons.add(btn);
						panel.add(btn, (j + 4) + "," + pos);
					}
				}
				// Moves past the hall row and its spacer row.
				pos = pos + 2;
			}
		}
		// Показываем панель
		panel.setVisible(true);
	}

	public void addListener(SessionPanelListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void resetButtons() {

	}

	public JPanel getPanel() {
		return panel;
	}
	private class LocalActionListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Внутри потока обработки событий
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Берем кнопку, на которую нажали
					JToggleButton tb = (JToggleButton) e.getSource();
					// Если выбор был сделан
					Show show=null;
					if (tb.isSelected()) {
						// Пробегаем весь массив кнопок
						for (JToggleButton btn : buttons) {
							// Если это не нажатая кнопка
							if (tb!=btn){
								// Снимаем выбор с нее
								btn.setSelected(false);
							}
						}
						// Получаем выбранный сеанс
						show = (Show) tb.getClientProperty("show");
					}
					// Listeners hear about every click: the selected show, or null when the click
					// unselected the button.
					for (SessionPanelListener listener : listeners) {
						listener.onSelect(show);
					}
				}

			});
		}
	}
}
