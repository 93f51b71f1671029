/*
 * Keeps up to three Swing labels (two for time, one for date) showing the current clock through a
 * single shared instance. The constructor picks the date format and starts a background ticker.
 * Every second the ticker posts one task to the Swing event thread, and that task redraws
 * whichever labels are bound at that moment. Each bind method stores its label for the ticker and
 * also schedules one immediate redraw, so a label can be bound at any time after getInstance.
 */
package ru.torteza.skin.smoke.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.system.util.ThreadUtil;

/**
 *
 * Утилита для вывода текущего времени и даты в метки.
 */

public class ClockDisplay {
	
	
	
	/**
	 * Created lazily by getInstance. Because that method is synchronized, concurrent first calls
	 * create only one object, and so only one ticker thread.
	 */
	private static ClockDisplay instance;
	
	
	/**
	 * Метка выводимого времени
	 */
	private JLabel timeLabel;
	/**
	 * Вторая метка выводимого времени
	 */
	private JLabel secondTimeLabel;
	
	/**
	 * Метка выводимой даты
	 */
	private JLabel dateLabel;
	/**
	 * форматтер времени
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * форматтер даты
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * форматтер месяца
	 */
	private SimpleDateFormat monthFormat;
	
	
	
	public static synchronized ClockDisplay getInstance(){
		if( null == instance){
			instance = new ClockDisplay();
		}
		return instance;
	}
	
	
	private ClockDisplay(){
		final String timeAndDatePropertyName = "datetime.format";
		
		String timeAndDateFormatProperty;
		
		// Underscores in the property become spaces, e.g. "dd_MMMM_yyyy" becomes the pattern "dd
		// MMMM yyyy".
		if ( null != ( timeAndDateFormatProperty = AppDefaults.getInstance().getProperty(timeAndDatePropertyName) )){
			// Формат из настроек задает всю строку даты, месяц отдельно не выводится
			this.dateFormat = new SimpleDateFormat(timeAndDateFormatProperty.replaceAll("_", " "));
			// An empty pattern formats to an empty string, so the date label shows the configured
			// text followed by one trailing space.
			this.monthFormat = new SimpleDateFormat("");
		}else{
			this.dateFormat = new SimpleDateFormat("d");
			// MMMM takes its names from getMonths, so month index n is shown as the bundle text
			// for calendar_monthn; March, index 2, uses calendar_month2.
			this.monthFormat = new SimpleDateFormat("MMMM" , 
					new DateFormatSymbols(){
				private static final long serialVersionUID = 1996367613195797587L;

				@Override
				public String[] getMonths(){
					
					String[] m = new String[12]; 
					
					for(int i=0;i < m.length ; i++){
						m[i] = MessageBundles.getMessage("calendar_month"+i);
					}
					
					return m;
				}
			});
		}

		// The thread reference is not kept, so nothing in this class interrupts the ticker.
		final Thread rotatorThread = new Thread(new ClockTicker());
		
		// As a daemon, the ticker does not keep the JVM running.
		rotatorThread.setDaemon(true);
		rotatorThread.start();
	}
	
	/**
	 * Задает метку времени, которая будет проинициализирована текущим временем.
	 * Метка и её отображение будут обновляться в дальнейшем.
	 * 
	 * @param timeLabel нужная метка
	 */
	public final void bindTimeLabel(final JLabel timeLabel){
		// The ticker reads this field on every pass. Binding null clears it, and the ticker then
		// stops updating the previous label.
		this.timeLabel = timeLabel;
		final JLabel time = timeLabel;
		// Gives the label its text at once instead of waiting up to a second for the next tick.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public final void run(){
				Date d = new Date();
				if(time != null){
					time.setText(timeFormat.format(d));
				}
			}
		});
	}
	
	/**
	 * Works like bindTimeLabel for a second label that shares the HH:mm formatter.
	 */
	public final void bindSecondTimeLabel(final JLabel nTimeLabel){
		this.secondTimeLabel = nTimeLabel;
		final JLabel time = nTimeLabel;
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public final void run(){
				Date d = new Date();
				if(time != null){
					time.setText(timeFormat.format(d));
				}
			}
		});
	}	
	
	
	public final void bindDateLabel(final JLabel dateLabel){
		this.dateLabel = dateLabel;
		final JLabel date = dateLabel;
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public final void run(){
				Date d = new Date();

				if( date != null ){
					// The text is the day part, a space, then the month part; by default 5 March
					// shows as "5 " followed by the calendar_month2 text.
					date.setText(dateFormat.format(d) + " " + monthFormat.format(d));
				}
			}
		});
	}
	
	
	/**
	 * обновление даты и времени выполняется в цикле
	 */
	final class ClockTicker implements Runnable{
		
		private ClockTicker(){
		}
		
		@Override
		public final void run(){
			while(!Thread.currentThread().isInterrupted()){
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public final void run(){
						// The fields are read when the task runs, so a label bound after the task
						// was queued is still picked up, and unbound (null) labels are skipped.
						JLabel time = timeLabel;
						JLabel time2 = secondTimeLabel;
						JLabel date = dateLabel;
						Date d = new Date();

						if(time != null){
							time.setText(timeFormat.format(d));
						}
						if(time2 != null){
							time2.setText(timeFormat.format(d));
						}						
						if( date != null ){
							date.setText(dateFormat.format(d) + " " + monthFormat.format(d));
						}
					}
				});
				// The task is queued and not awaited, so updates come about one second apart, and
				// an HH:mm change shows within about a second.
				ThreadUtil.sleep(1000L);
			}
		}
	}
}
