package ru.torteza.application;

import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * Производит периодическую проверку состояния окна приложения (главного окна).
 * В случае, если ни одно окно не в фокусе, пытается поднять его.
 */
public class FrameMaximizer implements Runnable {

    /** Главное окно приложения. */
    private JFrame frame;
    
    /** 
     * Параметр, позволяющий приостановить (при {@code false}) желание объекта
     * {@code FrameMaximazer} поднять окно {@code frame}.
     */
    private boolean onTop;
    
    /** Объект логгирования. */
    private Logger logger;
    
    /** 
     * Флаг, запрещающий (при {@code true}) объекту
     * {@code FrameMaximizer} поднимать окно {@code frame}.
     */
    private boolean minimized;
    
    /**
     * Инициализирует новый экземпляр {@code FrameMaximizer} с указанным окном приложения.
     * 
     * @param frame Окно приложения.
     * 
     * @throws IllegalArgumentException Если переданный аргумент {@code null}.
     */
    public FrameMaximizer(JFrame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("Нуждаюсь в JFrame");
        }
        
        this.frame = frame;
        // The "app" logger is non-additive, so these messages do not reach parent appenders.
        logger = Logger.getLogger("app");
        logger.setAdditivity(false);
        onTop = true;
        minimized = false;
        // The focus listener is the only place that clears minimized.
        frame.addFocusListener(new FocusLogger());
    }
    
    public final boolean isOnTop() {
        return onTop;
    }
    
    /**
     * Если указано {@code true} - окно поднимается при потере фокуса.
     * В противном случае окно не поднимается.
     * 
     * @param t {@code true} - разрешить поднимать окно.
     */
    public final void setOnTop(boolean t) {
        onTop = t;
        logger.info("На верху=" + t);
    }
    
    /**
     * Устанавливает флаг свернутого окна (аргумент не используется).
     * Флаг сбрасывается, когда окно получает фокус.
     * 
     * @param m Не используется.
     */
    public final void markMinimized(boolean m) {
        minimized = true;
        logger.info("Минимизирован=" + true);
    }
    
    /**
     * Сворачивает окно приложения (аргумент не используется).
     * 
     * @param iconify Не используется.
     */
    public final void iconify(boolean iconify) {
        // Sets only the frame state. It does not set minimized, so the loop may raise the window
        // again once focus is lost elsewhere.
        frame.setState(Frame.ICONIFIED);
    }
    

    @Override
    public void run() {
        logger.info("Start FrameMaximizer thread");
        try {
        	// The first check happens 10 s after start.
        	Thread.sleep(10*1000);
	        while (!Thread.currentThread().isInterrupted()) {
	            boolean focused = false;
	            // Any focused frame of the application counts, not only this one.
	            for (Frame f : JFrame.getFrames()) {
	                if (f.isFocused()) {
	                    focused = true;
	                    break;
	                }
	            }
	            // The window is raised only when no frame has focus, raising is allowed, and no
	            // minimize mark is pending.
	            if (!focused && onTop && !minimized) {
					logger.info("Пытаюсь восстановить окно");
	            	// The window is hidden and then shown with always-on-top set, then
	            	// always-on-top is cleared after the state is restored. Each half waits 4 s,
	            	// so one restore cycle takes 8 s plus the 7 s pause.
	            	frame.setVisible(false);
	            	System.gc();
	            	Thread.sleep(4000);
	                frame.setAlwaysOnTop(true);
	                frame.setVisible(true);
	                frame.requestFocus();
	            	System.gc();
	            	Thread.sleep(4000);
	            	frame.setState(Frame.NORMAL);
	                frame.setAlwaysOnTop(false);
	            }
	            
	            Thread.sleep(7000);
	        }
        } catch (InterruptedException ex) {
        	// Restores the interrupt flag so the owner of the thread can still see it.
        	Thread.currentThread().interrupt();
        }
        logger.info("Stop FrameMaximizer thread");
    }

    /**
     * Обеспечивает тривиальную обработку фокуса.
     */
    final class FocusLogger implements FocusListener {
        
        /** Владелец. */
        private FrameMaximizer maximizer;
        
        /** Инициализирует новый экземпляр {@code FocusLogger}. */
        private FocusLogger() {
            maximizer = FrameMaximizer.this;
        }

        /** 
         * Производит логгирование того, что фокус получен, и сбрасывает
         * флаг {@code minimized}.
         * 
         * @param e Событие получения фокуса.
         */
        @Override
        public final void focusGained(FocusEvent e) {
            maximizer.logger.info("Фокус получен");
            maximizer.minimized = false;
        }

        /** 
         * Тривиально, производит логгирование  того, что фокус потерян.
         * 
         * @param e Событие потери фокуса.
         */
        @Override
        public final void focusLost(FocusEvent e) {
            maximizer.logger.info("Фокус потерян");
        }
    }

}
