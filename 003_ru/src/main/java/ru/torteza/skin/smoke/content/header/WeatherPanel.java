package ru.torteza.skin.smoke.content.header;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.reference.weather.Weather;
import ru.torteza.skin.smoke.utils.WeatherIconMapper;

/**
 * Ячейка прогноза погоды: дата ("dateLabel"), значок ("weatherIcon") и температура
 * ("tempLabel") из панели ячейки; любого из них может не быть.
 */
public class WeatherPanel {

	private final Panel panel;
	private final JLabel dateLabel;
	private final ClickButton weatherIcon;
	private final JLabel tempLabel;
	private Locale locale = Locale.getDefault();

	public WeatherPanel(Panel panel) {
		this.panel = panel;
		dateLabel = (JLabel) Widget.findOptionComponentInParent("dateLabel", panel);
		weatherIcon = (ClickButton) Widget.findOptionComponentInParent("weatherIcon", panel);
		tempLabel = (JLabel) Widget.findOptionComponentInParent("tempLabel", panel);
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public JPanel getPanel() {
		return panel.getPanel();
	}

	/**
	 * The date is shown as day and month in the panel's locale; temperatures above zero get a
	 * plus sign, as on the side bar.
	 */
	public void showWeather(Weather weather) {
		if (dateLabel != null) {
			dateLabel.setText(weather.getForecastDate() == null ? ""
					: new SimpleDateFormat("d MMMM, EEEE", locale).format(weather.getForecastDate()));
		}
		if (weatherIcon != null) {
			weatherIcon.setText(WeatherIconMapper.mapIcon(weather.getIcon() == null ? null : weather.getIcon().trim()));
		}
		if (tempLabel != null) {
			tempLabel.setText((weather.getTempc() > 0 ? "+" : "") + weather.getTempc() + "°C");
		}
		getPanel().setVisible(true);
	}
}
