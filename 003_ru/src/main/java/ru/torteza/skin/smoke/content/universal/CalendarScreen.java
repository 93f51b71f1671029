/*
 * Lets the user pick a date on a calendar table bounded by the first date field's from/to limits,
 * and hands the chosen date on as the screen's Next action. The constructor finds the widgets by
 * name and wires the navigation and step-button listeners. init must run before any button is
 * used, because it sets the field, the limits, the locale, the month names and the shared
 * Calendar. The month and year step buttons move that Calendar, and refreshLocale redraws the
 * labels and the table from it. A table selection enables Next, and Next packs the selected date
 * into barcodeNotifier and fires "Next".
 */
package ru.torteza.skin.smoke.content.universal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.CalendarWidget;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.listener.ng.BarcodeActionNotifier;
import ru.torteza.gui2.screen.listener.ng.ButtonActionListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.date.DateField;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.utils.BannerPlacer;

/**
 * <p>Экран ввода даты с помощью календаря.</p>
 */
public final class CalendarScreen extends BaseScreen implements CommonScreen {
	
    /**
     * Month being shown; shared by init, refreshLocale and both step listeners, which change it in
     * place.
     */
    private Calendar calendar;    
    private Date maxDate;
    private Date minDate;
	private DateField dateField;     
    private Date selectedDate;     
    private Locale locale;     
    private CalendarWidget calendarWidget;        
    /**
     * Long month names in the screen locale, indexed by Calendar.MONTH (0..11) so that
     * monthNames.get(calendar.get(MONTH)) gives the label text.
     */
    private ArrayList<String> monthNames = new ArrayList<String>();            
    private JLabel monthLabel;
    private JLabel yearLabel;            
	private ClickButton prevMonthButton;
	private ClickButton nextMonthButton;
	private ClickButton prevYearButton;
	private ClickButton nextYearButton;

	private CalendarSelectionListener selectionListener;    
	private ButtonActionListener prevListener;
	private ButtonActionListener exitListener;
	private BarcodeNextListener nextListener;
	/**
	 * The single notifier for every action of this screen: Prev, Exit and Next all reach the
	 * ScreenListener through it.
	 */
	private BarcodeActionNotifier barcodeNotifier = new BarcodeActionNotifier();
	
	/**
	 * Создает экран выбора даты
	 * 
	 * @throws Exception
	 */
	public CalendarScreen() throws Exception{
		super("CalendarScreen");
		// The inherited actionNotifier is cleared, and getActionNotifier returns barcodeNotifier
		// instead.
		actionNotifier = null;
        // Prev and Exit only forward their action name; Next has its own listener because it must
        // attach the selected date first.
        prevListener = new ButtonActionListener("Prev", barcodeNotifier);
        exitListener = new ButtonActionListener("Exit", barcodeNotifier);
        nextListener = new BarcodeNextListener();
        selectionListener = new CalendarSelectionListener();
        
        navigation.setExitActionListener(exitListener, false);
        navigation.setBackActionListener(prevListener, false);
        navigation.setNextActionListener(nextListener, false);
        
        calendarWidget = (CalendarWidget) Widget.findWidgetInParent("Calendar", contentPanel);
        
        monthLabel = (JLabel) Widget.findComponentInParent("monthLabel", contentPanel);
        yearLabel = (JLabel) Widget.findComponentInParent("yearLabel", contentPanel);
        
        prevMonthButton = (ClickButton) Widget.findComponentInParent("prevMonthButton", contentPanel);
        // Each button gets its own MonthStepListener instance, and the listener picks the
        // direction by comparing the event source with the two buttons.
        prevMonthButton.addActionListener(new MonthStepListener());
        
        nextMonthButton = (ClickButton) Widget.findComponentInParent("nextMonthButton", contentPanel);
        nextMonthButton.addActionListener(new MonthStepListener());
        
        prevYearButton = (ClickButton) Widget.findComponentInParent("prevYearButton", contentPanel);
        prevYearButton.addActionListener(new YearStepListener());
        
        nextYearButton = (ClickButton) Widget.findComponentInParent("nextYearButton", contentPanel);
        nextYearButton.addActionListener(new YearStepListener());
	}
	
	@Override
	public final void init(ScreenDescription sd, ScreenInit si) throws InitException {
        super.init(sd, si);          
        // Выставляем баннер
        BannerPlacer.placeBanner(imagePanel, si.getService(), menuRedirectListener, 
                    true, "DATE", "TOP");
        // Инициализируем слушателей действий
        barcodeNotifier.init();  
        // получаем поле даты
		dateField = (DateField) sd.getSequence().initFields(ScreenUtil.toModel(si.getData())).get(0);
		if (dateField == null) {
			dateField = (DateField) sd.getSequence().getFields().get(0);
		}			
		// Назначаем кнопки в зависимости от особенностей экрана
        navigation.setBackButtonType(sd, "Prev");
        navigation.setExitButtonType(sd, "Exit");
        // Next starts enabled only when the field already holds a date; otherwise it waits for a
        // table selection.
        navigation.setNextEnabled(dateField.getValue() != null);
        // Получаем границы дат и локаль
        minDate = dateField.getFrom();
        maxDate = dateField.getTo();
        locale = si.getLocale();
        calendar = Calendar.getInstance(locale);
        // Названия месяцев в данной локали
        monthNames.clear();
        // Starting from day 1 of the current year and adding one month per pass gives the 12 names
        // in Calendar.MONTH order; for example, index 0 is the locale's name for January.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        for (int index = 0; index < 12; index++) {
            monthNames.add(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
            calendar.add(Calendar.MONTH, 1);
        }
        if (dateField.getValue() != null) {
        	selectedDate = dateField.getValue();
        }   
        // The calendar widget's real component is a JTable, so a day pick shows up as a change in
        // its row/column selection model.
        JTable table = (JTable) calendarWidget.getRealWidget();
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.addListSelectionListener(selectionListener);
        // Установка атрибутов
        calendarWidget.setMaxDate(maxDate);
        calendarWidget.setMinDate(minDate);
        calendarWidget.setSelectedDate(selectedDate);
        calendarWidget.setCurrentLocale(locale);
        // The first-load flag is set before the initial load; the selection listener clears it on
        // the first real pick.
        calendarWidget.setFirstLoad(true);
        calendarWidget.reLoadCalendarData(selectedDate);
        // Moves the shared Calendar to the selected date so that the labels and later steps start
        // from that month.
        calendar.setTime(selectedDate);
        int month = calendar.get(Calendar.MONTH);
        monthLabel.setText(monthNames.get(month));
        yearLabel.setText("" + calendar.get(Calendar.YEAR));
    }
	
    /**
     * Redraws the month and year labels from the shared Calendar and reloads the table for that
     * month; both step listeners call it after changing the Calendar.
     */
    private void refreshLocale() {
        calendarWidget.setCurrentLocale(locale);
        int month = calendar.get(Calendar.MONTH);
        monthLabel.setText(monthNames.get(month));
        yearLabel.setText("" + calendar.get(Calendar.YEAR));
        calendarWidget.reLoadCalendarData(calendar.getTime());
    }	
    
	/**
	 * Listener для фиксации изменения выбранной даты
	 */
    final class CalendarSelectionListener implements ListSelectionListener {
    	private CalendarScreen screen = CalendarScreen.this;
    	
        @Override
	    public final void valueChanged(ListSelectionEvent event) {
            // Events with no source or with an empty selection, such as a selection cleared during
            // a reload, leave Next and the widget unchanged.
            if (event.getSource() == null) {
                return;
            }
            DefaultListSelectionModel model = (DefaultListSelectionModel) event.getSource();
            if (model.isSelectionEmpty()) {
                return;
            }
            // Next follows whether the widget now reports a selected date, not just whether a cell
            // is selected.
            screen.navigation.setNextEnabled(screen.calendarWidget.getSelectedValue() != null);
            screen.calendarWidget.setFirstLoad(false);
            screen.calendarWidget.getRealWidget().repaint();
        }
    }   

	/**
	 * Listener для листания месяца
	 */
	final class MonthStepListener implements ActionListener {
        
		private CalendarScreen screen = CalendarScreen.this;

		public final void actionPerformed(ActionEvent event) {
            if (event.getSource() == screen.prevMonthButton) {
                // Calendar.add rolls the year over: one month back from January shows December of
                // the previous year.
                screen.calendar.add(Calendar.MONTH, -1);
            }
            if (event.getSource() == screen.nextMonthButton) {
                screen.calendar.add(Calendar.MONTH, 1);
            }
            screen.refreshLocale();            
        }
    }
	    
	/**
	 * Listener для листания года
	 */
	final class YearStepListener implements ActionListener {

		private CalendarScreen screen = CalendarScreen.this;
		
		public final void actionPerformed(ActionEvent event) {
            if (event.getSource() == screen.prevYearButton) {
                // Year steps keep the month; Calendar.add clamps the day, so February 29 plus one
                // year becomes February 28.
                screen.calendar.add(Calendar.YEAR, -1);
            }
            if (event.getSource() == screen.nextYearButton) {
                screen.calendar.add(Calendar.YEAR, 1);
            }
            screen.refreshLocale();            
        }
    }
	
	/**
	 * Listener для нажатия на "Далее"
	 */
	final class BarcodeNextListener implements ActionListener {
		
		private CalendarScreen screen = CalendarScreen.this;
		
		/**
		 * Builds the Next payload from the widget's selected date, keyed by the field id, and
		 * fires "Next" through barcodeNotifier.
		 */
		public final void actionPerformed(ActionEvent event) {
	    	Date dt = screen.calendarWidget.getSelectedValue();
	    	Map<String, Object> data = new LinkedHashMap<String, Object>();
	    	// With no field or no selected date the map stays empty, but "Next" is still fired.
	    	if (screen.dateField != null && dt != null) {
				InputElement ie = new InputElement(
						screen.dateField.getId(),
						screen.dateField.getTitle(),
						screen.dateField.getTitleId(),
						screen.dateField.getFormater().format(dt),
						screen.dateField.getFormaterTitle().format(dt),
						0);
				// LinkedHashMap with a single entry under the field id, whose InputElement carries
				// both the value format and the title format of the date.
				data.put(screen.dateField.getId(), ie);
	    	}
	    	screen.barcodeNotifier.setBarcodeData(data);
	    	screen.barcodeNotifier.notify("Next");
	    	// The data is reset after notify so that the date map is not left set on the notifier
	    	// for later notifications.
	    	screen.barcodeNotifier.setBarcodeData(null); // затираем старый ШК
	    }
    }
	
	@Override
	public final void setListener(ScreenListener listener) {
		// The listener goes to barcodeNotifier because every button of this screen notifies
		// through it.
		barcodeNotifier.setListener(listener);
	}

	@Override
	public final JPanel getPanel() {
		return panel;
	}
	
	@Override
	public final ActionNotifier getActionNotifier() {
		return barcodeNotifier;
	}

	@Override
	public final void onEvent(Event event) { }

	@Override
	public final KeyboardListener getKeyboardListener() {
		return null;
	} 
}
