/*
 * Watches global mouse events. When the mouse has been idle for more than three minutes, it moves
 * the pointer around the main frame and clicks at the frame's top-left corner. An AWT listener on
 * the event thread updates lastActivityTime and resets timeoutLevel, while the loop in run reads
 * both every three minutes. Each time idle time passes 30 minutes times timeoutLevel, a problem is
 * reported and the level is raised.
 */
package ru.torteza.application;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.MainFrameHolder;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.useraction.UserAction;

/**
 * Контролер активности мыши
 * Если активность отсутствует более 3 минут, класс сам кликает мышью в окне приложения.
 * Если время без активности превышает очередной порог (кратный 30 минутам), сообщается о проблеме.
 */
public final class IdleClickMonitor implements Runnable {

    /** Множитель порога уведомления об отсутствии активности */
    private long timeoutLevel = 1;

    /** Время последнего события мыши */
    private long lastActivityTime;

    private Logger logger;

    public IdleClickMonitor() {
        this.lastActivityTime = System.currentTimeMillis();
        this.logger = Logger.getLogger("gui");
    }

    /**
     * Контроль начинается через пять минут после запуска.
     */
    @Override
    public void run() {
        logger.info("Start thread");
        // Область окна, в которой происходит кликание
        Rectangle bounds = MainFrameHolder.getMainFrame().getBounds();
        logger.info("Frame bounds: " + bounds);
        logger.info("Add global listener to mouse events");
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                if(event instanceof MouseEvent) {
                    lastActivityTime = System.currentTimeMillis();
                    timeoutLevel = 1;
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
        try {
            // Пять минут спим
            logger.info("Sleep 5 minutes");
            // The five-minute delay comes before the Robot is created; an interrupt during it ends
            // the thread without any clicking.
            Thread.sleep(5 * 60 * 1000);
            logger.info("Try to create robot");
            Robot bot = new Robot();
            Random rnd = new Random();
            logger.info("Run thread");
            while(!Thread.currentThread().isInterrupted()) {
                // Idle time is counted in whole seconds. For example, 200000 ms since the last
                // mouse event gives 200, which passes the 180 s check.
                long timeout = (System.currentTimeMillis() - lastActivityTime) / 1000;
                if (timeout > 180) {
                    logger.info("Do click");
                    for (int j = 0; j < 5; j++) {
                        // Five random moves inside the frame, 200 ms apart, come before the single
                        // left click at the frame's corner.
                        bot.mouseMove(bounds.x + rnd.nextInt(bounds.width), bounds.y + rnd.nextInt(bounds.height));
                        Thread.sleep(200);
                    }
                    bot.mouseMove(bounds.x, bounds.y);
                    bot.mousePress(InputEvent.BUTTON1_MASK);
                    bot.mouseRelease(InputEvent.BUTTON1_MASK);
                }
                // Idle time is recomputed after the click attempt, so a listener reset caused by
                // the click, if any, is seen before the notice check.
                timeout = (System.currentTimeMillis() - lastActivityTime) / 1000;
                logger.info("Click timeout: " + timeout + "s");
                // At level 1 a notice fires past 1800 s idle, and the level becomes 2, so the next
                // notice needs more than 3600 s. Any mouse event puts the level back to 1.
                if (timeout > 1800 * timeoutLevel) {
                    ProblemNotifier.notifyProblem("No clicks. Last user action: " + UserAction.getInstance().getTimeout() + "s, last mouse action: " + timeout + "s");
                    timeoutLevel++;
                }
                Thread.sleep(3 * 60 * 1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (AWTException e) {
            logger.error(e, e);
            Thread.currentThread().interrupt();
        }
        logger.info("Stop thread");
    }
}
