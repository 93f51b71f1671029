/*
 * Drives a sidebar block that shows the clock, the city and today's weather. The constructor finds
 * the labels, the temperature panel and the icon button inside the parent panel, binds the date
 * and time labels to the shared ClockDisplay, and forwards icon clicks to whatever listener
 * setMenuListener installs later. refresh rebinds the clock labels and fills the temperature and
 * icon from the first weather record dated today or carrying no date, and setCity writes the city
 * label. Errors during lookup or refresh go to ProblemNotifier instead of propagating.
 */
package ru.torteza.skin.smoke.content.sidebar;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.Screen;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.weather.Weather;
import ru.torteza.skin.smoke.content.menu.MenuLayer2;
import ru.torteza.skin.smoke.locale.SkinFonts;
import ru.torteza.skin.smoke.utils.ClockDisplay;
import ru.torteza.skin.smoke.utils.WeatherIconMapper;

public final class WeatherScreen implements Screen {
    private Label timeLabel;
    private Label dateLabel;
    private Label cityLabel;
    private Label tempLabel;
    private Button weatherIcon;
    private Panel tempPanel;
    private JPanel weatherPanel;

    /**
     * Read at click time, so a listener set after construction still receives clicks; while it is
     * null, clicks are ignored.
     */
    private MenuLayer2.MenuBackListener menuListener;

    /**
     *
     * @param wPanel panel
     */
    public WeatherScreen(Panel wPanel) {
        if (wPanel == null) {
            return;
        }
        try {
            // поиск элементов блока
            weatherPanel = (JPanel) Widget.findComponentInParent("weatherPanel", wPanel);
            dateLabel = (Label) Widget.findWidgetInParent("dateLabel", wPanel);
            timeLabel = (Label) Widget.findWidgetInParent("timeLabel", wPanel);

            ClockDisplay.getInstance().bindDateLabel((JLabel) dateLabel.getWidget());
            ClockDisplay.getInstance().bindTimeLabel((JLabel) timeLabel.getWidget());

            tempPanel = (Panel) Widget.findWidgetInParent("tempPanel", wPanel);
            // City, temperature and icon are looked up inside tempPanel, not in the outer parent,
            // so the layout must nest them there.
            cityLabel = (Label) Widget.findWidgetInParent("cityLabel", tempPanel);
            tempLabel = (Label) Widget.findWidgetInParent("tempLabel", tempPanel);
            weatherIcon = (Button) Widget.findWidgetInParent("weatherIcon", tempPanel);
            ((ClickButton)weatherIcon.getWidget()).addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (menuListener != null) {
                            menuListener.onWeatherClick();
                        }
                    }
                }
            );

        } catch (Exception ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    public final void setMenuListener(MenuLayer2.MenuBackListener menuLayerListener) {
        this.menuListener = menuLayerListener;
    }

    public final void refresh() {
        try {
            // When a lookup failed, a detached JLabel is bound instead, so the clock still has a
            // target even though it shows nowhere.
            ClockDisplay.getInstance().bindTimeLabel(timeLabel != null ? (JLabel) timeLabel.getWidget() : new JLabel());
            ClockDisplay.getInstance().bindDateLabel(dateLabel != null ? (JLabel) dateLabel.getWidget() : new JLabel());
            Weather[] weather = ReferenceManager.getInstance().getWeakWeather();
            // With no weather data, the temperature and icon shown earlier stay as they are.
            if ((weather == null) || (weather.length <= 0)) {
                return;
            }
            for (Weather w : weather) {
                // Comparing day-month-year strings drops the time of day, so a forecast at 23:00
                // on the current calendar day still matches.
                SimpleDateFormat weatherSdf = new SimpleDateFormat("ddMMyyyy");
                // A record without a forecast date skips the date filter and is treated as
                // today's.
                if (w.getForecastDate() != null) {
                    if (!weatherSdf.format(new Date()).equals(weatherSdf.format(w.getForecastDate()))) {
                        continue;
                    }
                }
                // Вывод информации по погоде
                String prefix = "";

                // знак минуса уже содержится в отрицательном значении
                if (w.getTempc() > 0) {
                    // Only strictly positive values get a plus: 5 shows as +5°C, 0 as 0°C, and -3
                    // as -3°C.
                    prefix = "+";
                }

                ((JLabel) tempLabel.getWidget()).setText(prefix + w.getTempc() + "°C");

                weatherIcon.getWidget().setVisible(false);

                ClickButton cb = (ClickButton) weatherIcon.getWidget();
                Font f = SkinFonts.getInstance().getDefaultFont();
                // The icon and the panel stay hidden from here until the end of the update; if a
                // step in between throws, the catch below leaves both hidden.
                tempPanel.getWidget().setVisible(false);
                if (f!=null) {
                    cb.setFont(f);
                }
                // A non-empty icon code is trimmed and mapped to a glyph for the button text;
                // without a code, a fixed glyph is used instead.
                if (w.getIcon()!=null && !w.getIcon().isEmpty()) {
                    cb.setText(WeatherIconMapper.mapIcon(w.getIcon().trim()));
                } else {
                    //"не ясно"
                    cb.setText("\uF00D"); //не ясно 
                    if (f!=null) {
                        // For the fixed glyph, the default font is derived at 52 points, replacing
                        // the font set just above.
                        cb.setFont(f.deriveFont(52f));
                    }
                }
                weatherIcon.getWidget().setVisible(true);
                tempPanel.getWidget().setVisible(true);
                // Only the first matching record is shown.
                break;
            }

        } catch (Exception ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    /**
     *
     * @param cityValue value
     */
    public final void setCity(String cityValue) {
        JLabel city;

        city = (JLabel) cityLabel.getWidget();

        // устанавливаем текст если метка найдена
        if (city != null) {
            // String.valueOf turns a null city into the text "null".
            city.setText(String.valueOf(cityValue));
        }
    }

    /**
     *
     * @param dateValue value
     */
    private void setDate(Date dateValue) {
        JLabel dateJLabel;

        dateJLabel = (JLabel) dateLabel.getWidget();

        // устанавливаем текст если метка найдена
        if (dateJLabel != null) {
            // Date.toString uses the JVM default format and time zone, not the skin locale.
            dateJLabel.setText(dateValue.toString());
        }
    }


    /**
     * панель
     *
     * @return панель
     */
    @Override
    public final JPanel getPanel() {
        return weatherPanel;
    }
}
